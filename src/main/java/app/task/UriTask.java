package app.task;

import android.net.Uri;

import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.io.QcmFile;

import async.AsyncTask;

/**
 * Reads the package at a uri (argument 0); when asked to convert it (argument 1), saves it again
 * so it is stored in the current format. Settles with the package.
 */
public class UriTask extends AsyncTask<QcmFile> {

    @Override
    protected QcmFile doInBackground(PromiseArgs args) throws Exception {
        Uri uri = (Uri) args.get(0);
        boolean convert = args.getBoolean(1);
        QcmFile file = Quasatro.read(uri.toString());
        if (convert) file.save();
        return file;
    }
}
