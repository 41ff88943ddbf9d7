/*
 * Answers the import cost confirmation. On the positive button it logs the import, then runs it
 * when the cost is affordable, chaining ImportDoneListener, or shows an unlock dialog with the
 * available points; other buttons do nothing.
 */
package app.premium;

import android.content.DialogInterface;

import app.cache.FileLoader;
import app.promise.CompletionCallback;
import app.billing.dialogs.PremiumDialogs;

import com.android.qmaker.creator.activities.EditorActivity;
import com.android.quasatro.creator.entities.ImportResult;
import com.solrozo.qcm.engines.QcmMaker;

import app.events.EventArgs;

class QandAImportListener implements CompletionCallback{
    final EditorPremiumController controller;
    final EventArgs args;
    final int cost;
    final EditorActivity activity;
    final Runnable r;

    QandAImportListener(EditorPremiumController controller, EventArgs initialArgs, int cost, EditorActivity activity, Runnable r) {
        this.controller = controller;
        this.args = initialArgs;
        this.cost = cost;
        this.activity = activity;
        this.r = r;
    }

    public void onChoice(Integer choice) {
        if (choice == DialogInterface.BUTTON_POSITIVE){
            // The event arguments carry the import result at index 0 and the load failure info at
            // index 1.
            ImportResult result = (ImportResult) args.getVariable(0);
            FileLoader.Failure options = (FileLoader.Failure)  args.getVariable(1);
            QcmMaker.getTracker().logImport(result, options);
            // Affordability is checked when the button is pressed, not when the dialog was opened.
            if (controller.canAfford(cost)){
                activity.importResult(result).then(new ImportDoneListener(this, result));
            }else{
                PremiumDialogs.showUnlockDialog(activity, "q_and_a_import", null, cost, (int) controller.getAvailablePoints(), null);
            }
        }
    }

    @Override
    public void onComplete(Object result) {
        // The dialog reports the pressed button as an Integer, such as
        // DialogInterface.BUTTON_POSITIVE.
        onChoice((Integer) result);
    }
}
