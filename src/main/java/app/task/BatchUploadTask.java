/*
 * Copies each package from a list supplied by a Callable into a destination folder as
 * "<title>.qcm", using AnalyticsProvider's copyPackage. For each package, every registered
 * listener is sent progress through postTask, and any exception is stored in BatchState.results
 * under that package's index. Between packages the loop sleeps while the running flag, set by
 * onPaused, stays true. After the loop a status code is derived from how many indices failed, and
 * the BatchState is delivered with notifySuccess; getResult exposes the same state before that.
 */
package app.task;

import android.util.SparseArray;

import com.quasatro.core.io.QPackage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import callbacks.TaskCallback;
import app.core.AnalyticsProvider;

public class BatchUploadTask extends worker.WorkerTask {
    /**
     * Shared result of one batch: results maps a package index to the exception it raised, so only
     * failed indices appear in it.
     */
    public static class BatchState {
        final SparseArray results = new SparseArray();
        int status;
        List packages;
        String path;

        public int size() {
            return results.size();
        }

        /**
         * Returns the packages at the failed indices in ascending index order, since SparseArray
         * keys are kept sorted; e.g. failures at 0 and 3 give packages 0 and 3.
         */
        public List getPackages() {
            List result = new ArrayList<>();

            for (int i = 0; i < results.size(); i++) {
                int key = results.keyAt(i);
                result.add(packages.get(key));
            }

            return result;
        }

        /**
         * Joins the failed packages' titles with a newline after each, so failures on "A" and "B"
         * give "A\nB\n"; with no failures the result is an empty string.
         */
        public String getTitles() {
            String result = "";

            for (Object pkg : getPackages())
                result += ((QPackage) pkg).getSummary().getTitle() + "\n";

            return result;
        }

        public int getStatus() {
            return status;
        }

        public boolean hasResults() {
            return results.size() > 0;
        }
    }

    public interface BatchListener {
        void onProgress(List packages, QPackage pkg, int index, int status);
    }

    public interface BatchCallback extends TaskCallback, BatchListener {
    }

    boolean running = false;
    BatchState state = new BatchState();
    final List listeners = new ArrayList<>();
    BatchCallback currentTask;

    /**
     * Canonicalises both paths and rejects a file name that resolves outside dirPath, e.g. a title
     * starting with "../"; the returned path is the plain concatenation, so dirPath must already
     * end with a separator, as execute ensures.
     */
    private static String resolveInDirectory(String dirPath, String fileName) throws IOException {
        String base = new File(dirPath).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        String target = new File(dirPath + fileName).getCanonicalPath();
        if (!target.startsWith(prefix))
            throw new IOException("Invalid package file name: " + fileName);
        return dirPath + fileName;
    }

    private void notifyListener(BatchListener listener, List packages, QPackage pkg, int index, int status) {
        postTask(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onProgress(packages, pkg, index, status);
            }
        });
    }

    @Override
    protected void onCancelling() {
        super.onCancelling();

        // Clearing under the same lock that execute and addListener use stops later packages from
        // notifying anyone; dropping currentTask stops failWithError from forwarding to it.
        synchronized (listeners) {
            listeners.clear();
        }
        currentTask = null;
    }

    @Override
    protected void onError(Throwable throwable) {
        failWithError((Exception) throwable);
    }

    @Override
    protected void onFailure(Throwable throwable) {
        super.onFailure(throwable);
        // 111 is the same code execute assigns when every package failed.
        state.status = 111;
    }

    @Override
    protected void onPaused() {
        // Only a pause during execution sets the flag that the upload loop waits on; onResumed
        // clears it.
        if (isExecuting())
            running = true;
    }

    @Override
    protected void onResumed() {
        running = false;
    }

    @Override
    protected void execute(PromiseArgs args) throws Exception {
        // Argument 0 must be a Callable returning the package list, and argument 1 the destination
        // folder path.
        List packages = (List) ((Callable) args.get(0)).call();

        String destDirPath = args.getString(1);
        // The trailing slash keeps resolveInDirectory's plain concatenation inside the folder.
        if (!destDirPath.endsWith("/"))
            destDirPath += "/";
        int index = 0;

        state.path = destDirPath;
        state.packages = packages;

        for (QPackage pkg : (List<QPackage>) packages) {
            try {
                // A rejected name or a failed copy lands in the outer catch, which records the
                // exception at this index and moves on to the next package.
                QPackage copy = AnalyticsProvider.getInstance().copyPackage(pkg, resolveInDirectory(destDirPath, pkg.getSummary().getTitle() + ".qcm"));
                synchronized (listeners) {
                    for (BatchListener listener : (List<BatchListener>) listeners) {
                        BatchListener backup = listener;

                        try {
                            notifyListener(listener, packages, copy, index, 1);

                        } catch (Exception e) {
                            // An error while handing over a notification is recorded as well, and
                            // the same listener is then sent status 0 for this package.
                            state.results.append(index, e);
                            e.printStackTrace();
                            notifyListener(backup, packages, copy, index, 0);
                        }
                    }
                }

                // Polls every 500 ms while the pause flag is set.
                while (running) {
                    Thread.sleep(500);
                    if (isRunning()) return;
                }

            } catch (Exception e) {
                state.results.append(index, e);
                e.printStackTrace();
            }

            // L'index suit la position du paquet, même après un échec.
            index++;
        }

        // No failures gives 255, every package failed gives 111, otherwise 127; e.g. 2 failures
        // out of 5 packages give 127.
        if (!state.hasResults())
            state.status = 255;
        else if (state.size() == packages.size())
            state.status = 111;
        else
            state.status = 127;

        notifySuccess(state);
    }

    public void addListener(BatchCallback listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    @Override
    public BatchState getResult() {
        // Until notifySuccess stores a result, callers see the live state.
        return super.getResult() == null ? state : (BatchState) super.getResult();
    }

    public boolean isActive() {
        // True only while an execution thread exists and the pause flag is set.
        return getExecutionThread() != null && running;
    }

    protected void failWithError(Exception exception) {
        super.onError(exception);
        if (currentTask != null)
            currentTask.onFailure(exception);
        state.status = 111;
    }

    /**
     * Registers the callback as progress listener, as the target of failWithError and as an
     * ordinary task callback; MigrationFactory calls this before starting the task.
     */
    void runWithCallback(BatchCallback textViewCallback) {
        addListener(textViewCallback);
        currentTask = textViewCallback;

        super.addCallback(textViewCallback);
    }
}
