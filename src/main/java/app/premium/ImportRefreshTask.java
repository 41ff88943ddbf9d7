/*
 * Background step of an import: finds each imported Qcm's index in the editor's questionnaire and
 * passes it to registerQcmInstance, so imported pages get their starting properties recorded.
 */
package app.premium;

import com.android.qmaker.creator.activities.EditorActivity;
import com.quasatro.core.entities.Qcm;

class ImportRefreshTask implements Runnable {
    final ImportDoneListener imp;

    ImportRefreshTask(ImportDoneListener imp) {
        this.imp = imp;
    }

    @Override
    public void run() {
        for (Qcm qcm : imp.importResult.qcmList){
            int index = ((EditorActivity) imp.listener.controller.getActivity()).getQuestionnaire().getQcmList().indexOf(qcm);
            imp.listener.controller.registerQcmInstance(qcm, index);
        }
    }
}
