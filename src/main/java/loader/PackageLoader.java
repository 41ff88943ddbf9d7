package loader;

import com.quasatro.core.entities.Qcm;
import com.quasatro.core.io.QPackage;

import java.util.List;

import app.cache.BackgroundTask;
import app.promise.Task2;
import async.AsyncTask;

/**
 * Reads a package's questions on a worker thread; the result is the package, its questions
 * loaded. Run by an ObjectCache with the arguments (package, method, purpose, key,
 * predefinedEvaluator, questions): the questions given, when any, replace the package's.
 */
public class PackageLoader extends AsyncTask<QPackage> {

    private static PackageLoader instance;

    public static synchronized PackageLoader getInstance() {
        if (instance == null)
            instance = new PackageLoader();
        return instance;
    }

    /** Loads the package's questions on a new loader; the promise gives the package. */
    public Task2 load(QPackage qPackage) {
        return BackgroundTask.start(new PackageLoader(), qPackage);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected QPackage doInBackground(PromiseArgs args) throws Exception {
        QPackage qPackage = (QPackage) args.getObject(0);
        List<Qcm> qcms = args.size() > 5 ? (List<Qcm>) args.getObject(5) : null;
        if (qcms != null)
            qPackage.getQuestionnaire().setQcms(qcms);
        else
            qPackage.getQuestionnaire();
        return qPackage;
    }
}
