package app.task;

import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.io.QPackage;

import app.promise.ResultCallback2;
import async.Job;

/**
 * Reads the package at a uri (variable 0) and resolves with it; the optional reader (variable 2)
 * hears of it first. Variable 1 is the file name the uri was picked under; the optional author
 * (variable 3, the editor's) is attached to the package read.
 */
public class FileOpenTask extends Job<QPackage> {
    @Override
    protected QPackage doInBackground(PromiseArgs args) throws Exception {
        QPackage qPackage = Quasatro.read(args.getString(0));
        ResultCallback2 onRead = (ResultCallback2) args.getObject(2);
        com.quasatro.core.entities.Author author = (com.quasatro.core.entities.Author) args.getObject(3);
        if (author != null)
            app.bootstrap.QcmFileManager.getInstance().attachAuthor(qPackage, author);
        if (onRead != null)
            onRead.onResult(qPackage);
        return qPackage;
    }
}
