/*
 * Creates migration tasks and starts each one through ManagerBase.execute, passing arguments in
 * the order the task's execute reads them, then returns the task so the caller can follow it.
 */
package app.task;

import android.net.Uri;

import java.util.concurrent.Callable;

import app.manager.ManagerBase;

public class MigrationFactory extends ManagerBase {
    public MigrationFactory() {
        super("MigrationUnit");
    }

    public BatchUploadTask createBatchUpload(Callable callable, String destination, BatchUploadTask.BatchCallback callback) {
        BatchUploadTask uploadTask = new BatchUploadTask();
        // The callback is registered before execute starts the task, so it is in place before any
        // progress or failure is reported.
        uploadTask.runWithCallback(callback);
        // BatchUploadTask reads the Callable as argument 0 and the destination folder as argument
        // 1.
        execute(uploadTask, callable, destination);
        return uploadTask;
    }

    public ProcessPackagesTask createProcessPackages(Callable callable) {
        ProcessPackagesTask task = new ProcessPackagesTask();
        execute(task, callable);
        return task;
    }

    public IndexedTask createIndexedTask(int index, Callable task) {
        IndexedTask indexedTask = new IndexedTask();
        execute(indexedTask, task, index);
        return indexedTask;
    }

    public UriTask createUriTask(Uri uri, boolean convert) {
        UriTask task = new UriTask();

        execute(task, uri, convert);

        return task;
    }

    /** Imports the callable's packages into the workspace folder (flags: ProjectTask.MIGRATION_FILTER). */
    public ImportTask newImportTask(int flags, Callable callable) {
        ImportTask task = new ImportTask();
        execute(task, flags, callable, app.qcm.QcmManager.getWorkspace().getWorkspaceDir());
        return task;
    }

    /** Backs the earlier version's projects up to the destination folder, removing them when asked. */
    public BackupTask newBackupTask(Uri destination, boolean removeFile) {
        BackupTask task = new BackupTask();
        execute(task, destination, removeFile);
        return task;
    }
}
