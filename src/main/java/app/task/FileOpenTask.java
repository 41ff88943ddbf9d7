package app.task;

import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.io.QPackage;

import app.promise.ResultCallback2;
import async.AsyncTask;

/**
 * Reads the package at a uri (variable 0) and resolves with it; the optional reader (variable 2)
 * hears of it first. Variable 1 is the file name the uri was picked under.
 */
public class FileOpenTask extends AsyncTask<QPackage> {
    @Override
    protected QPackage doInBackground(PromiseArgs args) throws Exception {
        QPackage qPackage = Quasatro.read(args.getString(0));
        ResultCallback2 onRead = (ResultCallback2) args.getObject(2);
        if (onRead != null)
            onRead.onResult(qPackage);
        return qPackage;
    }
}
