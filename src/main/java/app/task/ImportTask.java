package app.task;

import com.quasatro.core.io.QPackage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import app.core.AnalyticsProvider;

/**
 * Imports the packages its callable gives into a folder (argument 2), as "<title>.qcm" files. With
 * MIGRATION_FILTER a package whose file is already there is left out. Settles with the imported
 * copies.
 */
public class ImportTask extends ProjectTask<ImportTask.Result> {

    public static class Result {
        final List<QPackage> packages;

        Result(List<QPackage> packages) {
            this.packages = packages;
        }

        public List<QPackage> getPackages() {
            return packages;
        }

        public int getCount() {
            return packages.size();
        }
    }

    /** Tells the callback the Result once the import is done. */
    public ImportTask onResult(PromiseCallback callback) {
        onSuccess(callback);
        return this;
    }

    @Override
    protected void execute(PromiseArgs args) throws Exception {
        int flags = args.getInt(0);
        List<QPackage> packages = (List<QPackage>) ((Callable) args.get(1)).call();
        File destination = (File) args.get(2);
        destination.mkdirs();
        List<QPackage> imported = new ArrayList<>();
        int index = 0;
        for (QPackage pkg : packages) {
            File target = new File(destination, pkg.getSummary().getTitle() + ".qcm");
            int result = 0;
            if ((flags & MIGRATION_FILTER) == 0 || !target.exists()) {
                try {
                    imported.add(AnalyticsProvider.getInstance().copyPackage(pkg, target.getAbsolutePath()));
                    result = 1;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            notifyProcessed(packages, pkg, index++, result);
        }
        succeedWith(new Result(imported));
    }
}
