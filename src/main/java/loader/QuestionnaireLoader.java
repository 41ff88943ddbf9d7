package loader;

import com.android.qmaker.core.app.editor.PackageEditor;
import com.quasatro.core.entities.Questionnaire;
import com.quasatro.core.io.QPackage;

import async.AsyncTask;

/**
 * Prepares the questionnaire an editor opens: the one given (variable 2) when there is one, else
 * the questionnaire of the editor's package (variable 1), read in the background.
 */
public class QuestionnaireLoader extends AsyncTask<Questionnaire> {

    @Override
    protected Questionnaire doInBackground(PromiseArgs args) throws Exception {
        Questionnaire given = (Questionnaire) args.getObject(2);
        if (given != null)
            return given;
        PackageEditor editor = (PackageEditor) args.getObject(1);
        QPackage qPackage = editor != null ? editor.getQPackage() : null;
        if (qPackage == null)
            throw new IllegalArgumentException("No questionnaire to open");
        return qPackage.getQuestionnaire();
    }
}
