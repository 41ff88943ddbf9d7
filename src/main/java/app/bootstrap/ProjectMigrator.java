/*
 * Creates the asynchronous jobs that move user projects between storage forms. It can read project
 * folders under files/projects, import packages from the project store or a given list, upload
 * recovered packages and create backups. getInstance lazily creates one shared instance. Each task
 * comes from the MigrationFactory returned by getExecutor and is fed by a Callable that supplies
 * packages only when the task runs. Recovery and project-store imports report their end through
 * recordMigration, which writes the final state, version code 210 and the finish time to the
 * "MigrationManager" store.
 */
package app.bootstrap;

import android.content.Context;
import android.net.Uri;

import app.storage.AppStorage;
import app.task.BackupTask;
import app.task.BatchUploadTask;
import app.task.ImportTask;
import app.task.MigrationFactory;
import app.task.ProcessPackagesTask;

import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QProject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import store.KeyValueStore;
import app.core.AnalyticsProvider;
import app.async.AsyncJob;

public class ProjectMigrator {

    static ProjectMigrator instance;

    MigrationFactory factory;

    public ProjectMigrator(){
        factory = new MigrationFactory();
    }

    public static ProjectMigrator getInstance(){
        if( instance == null )
            instance = new ProjectMigrator();
        return instance;
    }

    public MigrationFactory getExecutor(){
        return factory;
    }

    public int countProjects() {
        Context application = QcmMaker.getInstance();
        File folder = AppStorage.fromFile(application, new File(application.getFilesDir(), "projects"))
                .asFile();
        File[] children = folder.listFiles();

        // listFiles returns null for a missing folder, which is counted as 0. Every entry is
        // counted, including plain files.
        return children != null ? children.length : 0;
    }

    public List listProjects(){
        Context application = QcmMaker.getInstance();
        File folder = AppStorage.fromFile(application, new File(application.getFilesDir(), "projects"))
                .asFile();
        File[] files = folder.listFiles();
        if (files != null) {
            List<File> partitions = Arrays.asList(files);

            // Sorts newest first by last-modified time. If f1 is at 2000 and f2 at 1000, lastDiff
            // is -1000 and -1 is returned, so f1 comes first. Returning only the sign avoids
            // overflow when the long difference is cast to int.
            Collections.sort(partitions, new Comparator(){
                long lastDiff = -1;
                public int compareFiles(File f1, File f2){
                    this.lastDiff = f2.lastModified() - f1.lastModified();

                    if( lastDiff < 0) return -1;
                    if( lastDiff == 0) return 0;
                    if( lastDiff > 0) return 1;

                    return 0;
                }

                @Override
                public int compare(Object o1, Object o2) {
                    return compareFiles((File)o1, (File)o2);
                }
            });

            List<QPackage> result = new ArrayList<>();
            for (File file : partitions) {
                try {
                    String uri = file.getAbsolutePath() + "/";
                    if (!uri.startsWith("file://"))
                        uri = "file://" + uri;

                    QPackage qp = Quasatro.read(uri);
                    result.add(qp);
                } catch (Exception e) {
                    // An unreadable folder is skipped, so the list can be shorter than
                    // countProjects.
                    e.printStackTrace();
                }
            }
            return result;
        }
        return new ArrayList<>();
    }

    public void recordMigration(int state){
        KeyValueStore storage = AnalyticsProvider.getStore("MigrationManager");

        storage.putInt("last_migration_finish_state", state);
        storage.putInt("last_migration_version_code", 210);
        storage.putLong("last_migration_finish_time", System.currentTimeMillis());
    }

    public BatchUploadTask migrateRecoveredProjects(BatchUploadTask.BatchCallback live){

        final BatchUploadTask task = getExecutor().createBatchUpload(new Callable<List<QPackage>>() {
            @Override
            public List<QPackage> call() {
                // The Callable defers the read, so the recovered packages are listed when the task
                // runs, not when it is created.
                return AnalyticsProvider.getRecoveredStore().listRecovered();
            }
        }, AppStorage.fromPath(QcmMaker.getInstance(), "recovered")
                .asFile().getAbsolutePath(), live);

        task.then(new AsyncJob.PromiseCallback() {
            @Override
            public void onPromise(Object promised) {
                // Stores the result's status, or the fallback code 111 when the task has no
                // result.
                recordMigration(task.getResult() != null ? task.getResult().getStatus() : 111);
            }
        });
        return task;
    }

    public ProcessPackagesTask loadProjectsAsync() {
        return getExecutor().createProcessPackages(new Callable<List<QPackage>>() {
            @Override
            public List<QPackage> call() {
                return AnalyticsProvider.getInstance().loadPackages(true);
            }
        });
    }

    public ImportTask loadProjects(int flags){

        final ImportTask task = getExecutor().newImportTask(flags, new Callable<List<QPackage>>() {
            @Override
            public List<QPackage> call() {
                List<QPackage> packages = new ArrayList<>();
                // Each QProject is added as a QPackage, so the import sees the project store's
                // contents at run time.
                for( QProject proj : AnalyticsProvider.getProjectStore().getProjects() ){
                    packages.add(proj);
                }
                return packages;
            }
        });

        task.then(new AsyncJob.PromiseCallback() {
            @Override
            public void onPromise(Object promised) {
                // Here the imported count is stored as the finish state, with 111 as the fallback.
                recordMigration(task.result() != null ? task.result().getCount() : 111);
            }
        });
        return task;
    }

    public ImportTask importPackages(int flags, QPackage... packages) {

            final ImportTask impTask = getExecutor().newImportTask(flags, new Callable<List<QPackage>>() {
                @Override
                public List<QPackage> call() {
                    // Wraps the varargs array as a fixed-size list, so a call without packages
                    // imports nothing.
                    return Arrays.asList(packages);
                }
            });
            if( impTask != null ){
                // Only packages reported in the import result are added to the project store, not
                // every package that was passed in.
                impTask.onResult(new AsyncJob.PromiseCallback() {
                    @Override
                    public void onPromise(Object result) {
                        for( QPackage pack : ((ImportTask.Result) result).getPackages() ){
                            AnalyticsProvider.getProjectStore().addPackage(pack);
                        }
                    }
                });
            }
            return impTask;

    }

    public BackupTask exportBackup() {
        // Passes true for removeFile, while createBackup leaves the choice to the caller.
        return createBackup(true);
    }

    public BackupTask createBackup(boolean removeFile) {
        // The time uses hyphens instead of colons so that the name is a valid folder name on
        // common file systems.
        String folderName = "migration-" + new SimpleDateFormat("yyyy-MM-dd'T'HH-mm-ss").format(new Date());

        Uri dest;
        // With document-tree storage enabled, the destination is a document Uri. Otherwise it is a
        // file Uri for a folder named with a trailing slash.
        if( QcmMaker.getAppStorage().isSafEnabled() ){
            dest = QcmMaker.getAppStorage().createUri(folderName);
        }
        else {
            File file = QcmMaker.getAppStorage().getFolder(folderName + "/");
            dest = Uri.fromFile(file);
        }

        return getExecutor().newBackupTask(dest, removeFile);
    }
}
