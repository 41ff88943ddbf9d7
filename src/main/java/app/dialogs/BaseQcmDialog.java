/*
 * Base dialog state: the selected QcmFile and a Callback receiving file, session id and survey
 * flag, or an error.
 */
package app.dialogs;

import app.dialog.CommonDialog;

import com.quasatro.core.io.QcmFile;

public abstract class BaseQcmDialog extends CommonDialog {
    protected Callback resultCallback;
    protected QcmFile selectedFile;

    public interface Callback {
        void onResult(QcmFile qcmFile, String sessionId, boolean asSurvey);
        void onError(Throwable error);
    }
}
