/*
 * Updates each package's status through AnalyticsProvider with updateStatus(pkg, true), reports
 * every package to all listeners with status 1 when that call returned true and 0 otherwise, then
 * succeeds with null. Reports are posted as tasks, one per listener and package.
 */
package app.task;

import com.quasatro.core.io.QPackage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import app.core.AnalyticsProvider;
import worker.WorkerTask;

public class ProcessPackagesTask extends WorkerTask {
    public interface PackageListener {
        void onPackageProcessed(List pkgs, QPackage pkg, int pos, int status);
    }

    final List listeners = new ArrayList<>();

    private void dispatchToAll(List pkgs, QPackage pkg, int pos, int status) {
        // Iterates over a copy, so listeners added during dispatch are not reached in this pass.
        List listeners = new ArrayList<>(this.listeners);

        for (PackageListener listener : (Iterable<PackageListener>) listeners)
            dispatchTo(listener, pkgs, pkg, pos, status);
    }

    private void dispatchTo(PackageListener listener, List pkgs, QPackage pkg, int pos, int status) {
        setIntermediateState(31);

        postTask(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onPackageProcessed(pkgs, pkg, pos, status);
            }
        });
    }

    public ProcessPackagesTask addListener(PackageListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }

        // Returns this so listeners can be chained onto a created task.
        return this;
    }

    @Override
    protected void execute(PromiseArgs args) throws Exception {
        List<QPackage> packages = (List) ((Callable) args.get(0)).call();

        int index = 0;

        for (QPackage pkg : packages) {
            boolean updated = AnalyticsProvider.getInstance().updateStatus(pkg, true);

            dispatchToAll(packages, pkg, index, updated ? 1 : 0);

            index++;
        }

        notifySuccess(null);
    }
}
