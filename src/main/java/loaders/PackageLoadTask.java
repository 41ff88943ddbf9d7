package loaders;

import com.quasatro.core.io.QPackage;

import async.AsyncTask;

/**
 * An AsyncTask that opens a package: the package its doInBackground returns becomes its result
 * (OpenPackageTask).
 */
public abstract class PackageLoadTask extends AsyncTask<QPackage> {
}
