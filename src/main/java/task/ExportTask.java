package task;

import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;

import async.AsyncTask;
import async.CacheFactory;

/**
 * Prepares a package whose format is older than the app's before it leaves the app: confirmed,
 * the package is written again in the current format (its file is saved over); declined, it goes
 * as it is. The result tells which was done.
 */
public class ExportTask extends AsyncTask<ExportTask.ExportResult> {
    public static final int MODE_DECLINED = 0;
    public static final int MODE_CONFIRMED = 1;

    final int mode;
    final QPackage qPackage;

    public ExportTask(int mode, QPackage qPackage) {
        this.mode = mode;
        this.qPackage = qPackage;
    }

    /** Runs the export of the package in the background. */
    public static ExportTask export(int mode, QPackage qPackage) {
        return CacheFactory.getInstance().execute(new ExportTask(mode, qPackage));
    }

    @Override
    protected ExportResult doInBackground(PromiseArgs args) throws Exception {
        boolean rewritten = false;
        if (mode == MODE_CONFIRMED && qPackage instanceof QcmFile) {
            ((QcmFile) qPackage).save();
            rewritten = true;
        }
        return new ExportResult(qPackage, mode, rewritten);
    }

    public static class ExportResult {
        public final QPackage qPackage;
        public final int mode;
        public final boolean rewritten;

        ExportResult(QPackage qPackage, int mode, boolean rewritten) {
            this.qPackage = qPackage;
            this.mode = mode;
            this.rewritten = rewritten;
        }
    }

    /** The exports of the app (QcmMaker.getExportManager()). */
    public static class Manager {
        public ExportTask export(int mode, QPackage qPackage) {
            return ExportTask.export(mode, qPackage);
        }
    }
}
