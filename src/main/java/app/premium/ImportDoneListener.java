/*
 * Runs when an import finishes: posts the controller's cost Runnable 500 ms later, then starts a
 * background thread that registers each imported Qcm as a page instance.
 */
package app.premium;

import com.android.quasatro.creator.entities.ImportResult;

import app.promise.Task2;

class ImportDoneListener implements Task2.TaskHost {
    final QandAImportListener listener;
    final ImportResult importResult;

    ImportDoneListener(QandAImportListener listener, ImportResult importResult) {
        this.listener = listener;
        this.importResult = importResult;
    }

    public void onImportDone(final Void unused) {
        listener.controller.postDelayed(listener.r, 500);

        new Thread(new ImportRefreshTask(this)).start();
    }

    @Override
    public void onPromise(Object result) {
        onImportDone((Void) result);
    }
}
