/*
 * Deletes each package in the list returned by argument 0's Callable and succeeds with how many
 * delete calls returned true; packages that fail to delete are just left out of the count.
 */
package app.task;

import com.quasatro.core.io.QPackage;

import java.util.List;
import java.util.concurrent.Callable;

import callbacks.TaskCallback;
import worker.WorkerTask;

public class DeletePackagesTask extends WorkerTask {
    public static interface DeleteCallback extends TaskCallback {
    }

    @Override
    protected void execute(PromiseArgs args) throws Exception {
        List<QPackage> packages = (List) ((Callable) args.get(0)).call();
        int deleted = 0;
        for (QPackage path : packages) {
            if (path.delete())
                deleted++;
        }

        notifySuccess(deleted);
    }
}
