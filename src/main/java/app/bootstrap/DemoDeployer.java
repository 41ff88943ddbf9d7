/*
 * Writes a bundled demo .qcm file into the user's storage once per demo version, targeting either
 * a document-tree workspace or a plain folder. create builds the deployer and runs initialize,
 * which starts a task only under the version and storage conditions it checks. obtainDemoTask
 * registers the chosen task under the fixed TASK_ID in its own ManagerBase and falls back to an
 * already registered DemoTask when registration fails. The task copies the raw resource, records
 * the result through AnalyticsProvider, stores demo version 8 and succeeds with the new file's
 * Uri.
 */
package app.bootstrap;

import android.net.Uri;

import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.io.QPackage;

import app.resources.RawResources;

import app.cache.DocumentFileUtils;
import app.cache.PermissionUtils;

import app.storage.AppStorage;

import app.analytics.AnalyticsTracker;

import app.core.AnalyticsProvider;

import androidx.documentfile.provider.DocumentFile;

import app.stream.StreamPipe;

import app.manager.ManagerBase;

import app.async.AsyncJob;
import async.AsyncTask.PromiseArgs;
import async.ObjectCache;

import app.base.BaseTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DemoDeployer
{
    public static final String TASK_ID = "d9f890ee-677e-4d72-895d-f84813d5e150";

    /**
     * 0 means the deploy succeeded, 1 means it failed, and 2 is set at the end of initialize.
     */
    int state;
    QcmMaker maker;
    ManagerBase taskRegistry;

    private DemoDeployer(QcmMaker maker) {
        this.maker = maker;
        taskRegistry = new ManagerBase();
    }

    public static final DemoDeployer create(QcmMaker maker) {
        DemoDeployer deployer = new DemoDeployer(maker);
        deployer.initialize();
        return deployer;
    }

    private void initialize() {

        // With no stored version, both version checks pass because of their defaults, so the demo
        // is deployed. With a stored version of 5, it is redeployed only if Demo.qcm already
        // exists, so a deleted older demo is not brought back. With 8 stored, nothing starts.
        if( PermissionUtils.isStorageReady(maker) &&
                needsDemoUpdate() &&
                (isFirstDemoRun() || demoFileExists())  ) {

            obtainDemoTask()
                    .addCompletionListener( task -> {
                        // update state: 0 on success, 1 on failure
                        state = ((AsyncJob) task).isSuccessful() ?
                                0 : 1;
                        return;
                    });
        }
        // This runs after the listener is attached, so a completion callback that arrives later
        // replaces 2 with 0 or 1.
        state = 2;
    }

    private boolean demoFileExists() {
        return AppStorage.fromPath(maker, "qcm-files")
                            .child("Demo.qcm").exists();
    }

    private boolean isFirstDemoRun(){
        // The default of -1 separates a key that was never written from any stored version, while
        // needsDemoUpdate defaults to 0 so that a missing key also counts as below 8.
        return maker.getMonetizerSettings().getInt("last_know_demo_version", -1) == -1;
    }

    private boolean needsDemoUpdate(){
        return maker.getMonetizerSettings()
                .getInt("last_know_demo_version", 0) < 8;
    }

    public DemoTask obtainDemoTask(){
        DemoTask task;

        // Workspace mode writes through a document Uri, and the other mode writes a java.io.File
        // into the app's qcm-files folder.
        if( QcmMaker.getAppStorage().isSafEnabled() ){
            task = new WorkspaceDemoTask();
        }
        else {
            task = new CacheDemoTask();
        }

        try {
            taskRegistry.register(TASK_ID, task);
            return task;
        } catch (ObjectCache.CacheException e) {

            // A CacheException from register is treated as TASK_ID already being taken, and the
            // job stored under that ID is inspected.
            e.printStackTrace();
            // 1. bind to the task
            AsyncJob cachedTask = taskRegistry.objectCache().get(TASK_ID);
            // 2. If there is a demo task cached
            if( cachedTask instanceof DemoTask){
                return (DemoTask) cachedTask;
            }
            // 3. Otherwise, one cancel it and recreate it
            else{
                // A job of another type holding the demo ID is cancelled, and obtainDemoTask is
                // called again to register a fresh task.
                cachedTask.cancel();

                return obtainDemoTask();
            }
        }
    }

    public DemoTask deployDemo(){
        return obtainDemoTask();
    }

    public boolean isDemoRegistered(){
        return taskRegistry.objectCache().contains(TASK_ID);
    }

    /**
     * A package counts as the demo only when its summary id equals TASK_ID, and a null package
     * returns false.
     */
    public boolean isDemoPackage(QPackage pack){
        return pack != null && TASK_ID.equals(pack.getSummary().getId());
    }

    public abstract class DemoTask extends BaseTask{

    }

    public class WorkspaceDemoTask extends DemoTask {

        @Override
        protected void execute(PromiseArgs args) throws IOException {
            Uri workspaceUri = QcmMaker.getAppStorage().getWorkspaceUri();

            if( workspaceUri != null){

                DocumentFile destDocFile = DocumentFileUtils
                        .createFile(maker, workspaceUri, "Demo.qcm");

                if( destDocFile == null )
                    throw new IllegalStateException("Unable to create the destination document file at uri: "
                        + workspaceUri);

                Uri demoUri = destDocFile.getUri();
                // Mode "rwt" truncates an existing document, so a shorter demo leaves no trailing
                // bytes from an earlier copy.
                try (OutputStream outputStream = maker.getContentResolver().openOutputStream(demoUri, "rwt");
                     InputStream inputStream = maker.getResources().openRawResource(RawResources.demo)) {
                    StreamPipe.copy(inputStream, outputStream, 4096);
                }
                AnalyticsProvider.getInstance().recordDemoUri(demoUri);
                // The version is stored only after the copy finishes, so a failed copy leaves
                // needsDemoUpdate true for the next run.
                maker.getMonetizerSettings()
                        .putInt("last_know_demo_version", 8);
                succeedWith(demoUri);
            }
            else {
                throw new IllegalArgumentException("There is no workspace directory to deploy the demo file");
            }
        }
    }

    public class CacheDemoTask extends DemoTask {

        @Override
        protected void execute(PromiseArgs args) throws IOException {

            File demo = AppStorage.fromFile(maker, QcmMaker.getAppStorage()
                    .getFolder("qcm-files"))
                    .child("Demo.qcm");

            // the demo file falls back to the cache directory
            if(demo.getAbsolutePath().contains(maker.getCacheDir().getAbsolutePath())){
                AnalyticsTracker.getInstance(maker)
                        .logNoSdcard();
            }

            try (InputStream inputStream = maker.getResources().openRawResource(RawResources.demo);
                 OutputStream outputStream = new FileOutputStream(demo)) {
                StreamPipe.copy(inputStream, outputStream, 4096);
            }
            AnalyticsProvider.getInstance().recordDemoFile(demo);
            maker.getMonetizerSettings()
                    .putInt("last_know_demo_version", 8);
            succeedWith(Uri.parse("file://" + demo.getAbsolutePath()));
        }

    }
}
