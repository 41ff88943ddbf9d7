/*
 * Completes the ExportClickListener's callback with its CheckState once the export succeeds; the
 * export result itself is ignored and a null callback is skipped.
 */
package app.analytics;

import async.AsyncTask;

import task.ExportTask;

class ExportSuccessListener implements AsyncTask.PromiseCallback<ExportTask.ExportResult> {
    final ExportClickListener owner;

    ExportSuccessListener(ExportClickListener owner) {
        this.owner = owner;
    }

    public void notifyDone(ExportTask.ExportResult result) {
        if (owner.callback != null) {
            owner.callback.onComplete(owner.state);
        }
    }

    @Override
    public void onPromise(ExportTask.ExportResult exportResult) {
        notifyDone(exportResult);
    }
}
