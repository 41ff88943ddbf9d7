/*
 * Logs how many Q&A entries an editor session added once the editor finishes, with the premium
 * change cost when a started session exists. The baseline count is fixed at construction. While
 * the editor is not finishing, an EditorCountRetry waits for the next activity and re-registers a
 * reporter with the same baseline through the router.
 */
package app.analytics;

import android.app.Activity;

import com.android.qmaker.creator.activities.EditorActivity;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.quasatro.core.io.QcmFile;

import app.premium.EditorPremiumController;
import app.premium.PremiumOrchestrator;

import events.ActivityWatcher;

class EditorCountReporter implements ActivityWatcher.Callback {
    final RunnerEventRouter router;
    final int count;

    EditorCountReporter(RunnerEventRouter router, int count) {
        this.router = router;
        this.count = count;
    }

    @Override
    public void onRun(Activity activity, int state) {
        try {

            EditorActivity editor = (EditorActivity) activity;
            if (activity.isFinishing()) {
                QcmFile qcmFile = editor.getEditingFile();
                // Example: a baseline of 3 and 5 entries now give 2, or 1 when the last entry was
                // never edited.
                int diff = qcmFile.getQcmCount() - count;

                // the last Q&A is not counted when it was never edited
                if (!editor.getLastQcm().hasBeenEdited()) {
                    diff--;
                }

                EditorPremiumController controller = Monetizer.getInstance().getSessionFor(activity, EditorPremiumController.class);
                PremiumOrchestrator.PremiumSession session = controller != null ? controller.getSessionData() : null;
                // Cost stays null when there is no controller, no session, or a session that has
                // not started.
                Integer cost = session != null && session.isStarted() ? session.getChangeTotalCost() : null;

                router.host.logQnaAdded(qcmFile, diff, cost);
            } else
                ActivityWatcher.watch(activity.getApplication(), activity.getClass(), new EditorCountRetry(this), ActivityWatcher.MODE_NEXT);

        } catch (Exception e) {
            // Any failure, including a non-editor activity failing the cast, is swallowed without
            // logging.
            e.fillInStackTrace();
        }
    }
}
