/*
 * Loads a QcmFile and shows the progress or outcome inside a dialog that subclasses complete. When
 * the dialog is shown, the positive button is hidden. Then either FileLoader.load runs on a new
 * thread, or, when background loading is off, the dialog goes straight to the loaded state. Both
 * outcomes are posted through the dialog's Handler. Success reveals the positive button and calls
 * onLoaded. Failure shows an error and turns the positive button into a shortcut that opens the
 * file in the project viewer. setFile must be called before the dialog is shown, because every
 * path reads file.
 */
package app.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.qmaker.core.app.editor.EditorBuilder;
import com.solrozo.qcm.activities.ProjectViewerActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.io.QcmFile;

import app.cache.FileLoader;
import app.promise.CompletionListener;
import app.resources.Id;
import resources.Strings;
import app.dialog.CommonDialog;
import utils.StringUtils;

abstract class LoadingDialog extends CommonDialog {

    QcmFile file;
    CompletionListener callback;
    /**
     * When false, onDialogShown skips FileLoader entirely and treats the file as already loaded.
     */
    boolean loadInBackground = true;
    /**
     * Created together with the dialog object; the loader thread posts all view changes through it
     * instead of touching views itself.
     */
    Handler handler = new Handler();

    public void setLoadInBackground(boolean loadInBackground) {
        this.loadInBackground = loadInBackground;
    }

    public void setFile(QcmFile file) {
        this.file = file;

    }


    @Override
    protected void onButtonClicked(DialogInterface dialog, int id) {

        // Only the neutral id acts here. The error state routes its positive button to this id, so
        // the editor opens with "checkup_enable" set; the positive id does nothing unless a
        // subclass overrides this method.
        if (id == DialogInterface.BUTTON_NEUTRAL) {

            EditorBuilder editorBuilder = QcmMaker.getInstance().createEditorBuilder().forFile(file);
            Bundle options = new Bundle();
            options.putBoolean("checkup_enable", true);

            editorBuilder.withExtras(options).withActivity(ProjectViewerActivity.class).launch(getActivity());

            dismiss();
        }

    }

    @Override
    protected void onDialogShown(View contentView) {

        View button = getPositiveButton();
        button.setVisibility(View.GONE);
        // A click on the positive button goes through onButtonClicked with BUTTON_POSITIVE, so
        // subclasses decide what it does; showLoadError later replaces this listener.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoadingDialog.this.onButtonClicked(LoadingDialog.this.getDialog(), DialogInterface.BUTTON_POSITIVE);
            }
        });
        if (loadInBackground) {
            startLoading();
        } else {
            showLoadingState();
        }
    }

    protected abstract void onLoadFailed(QcmFile file, Throwable e);

    protected void onLoaded(QcmFile file) {
    }

    private String errorMessage(QcmFile file, Throwable throwable) {
        String message;

        // A LoadException supplies its own description; any other throwable gets a generic
        // formatted message built around the file title.
        if (throwable instanceof FileLoader.LoadException) {
            message = ((FileLoader.LoadException) throwable).describe(getActivity());
        } else {

            message = String.format(getString(Strings.Fc), StringUtils.orEmpty(file.getTitle()));

        }
        return message;
    }

    private void showLoadError(Throwable throwable) {
        handler.post(new Runnable() {
            @Override
            public void run() {


                // Any exception while updating the views, for example once the dialog is gone, is
                // printed and the dialog is dismissed instead of crashing.
                try {
                    getProgressBar().setVisibility(View.GONE);
                    String message = String.format(getString(Strings.Wc), StringUtils.orEmpty(file.getTitle()));

                    setMessage(message);

                    String errorMessage=errorMessage(file,throwable);

                    if(!StringUtils.isEmpty(errorMessage)){
                        getErrorText().setText(errorMessage);
                        getErrorText().setVisibility(View.VISIBLE);
                    }
                    View button = getPositiveButton();

                    button.setVisibility(View.VISIBLE);

                    ((Button) button).setText(Strings.N);

                    // In the error state the positive button acts as the neutral button, opening
                    // the file in ProjectViewerActivity.
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onButtonClicked(getDialog(), DialogInterface.BUTTON_NEUTRAL);
                        }
                    });

                    // Subclasses are notified only after the error views are in place.
                    onLoadFailed(file, throwable);

                } catch (Exception e) {
                    e.printStackTrace();
                    dismiss();
                }


            }
        });


    }

    private void showLoadingState() {
        handler.post(new Runnable() {
            @Override
            public void run() {

                try {
                    String message = String.format(getString(Strings.bb), StringUtils.orEmpty(file.getTitle()));

                    setMessage(message);


                    getPositiveButton().setVisibility(View.VISIBLE);
                    getProgressBar().setVisibility(View.GONE);

                    // Runs on the handler's thread after the positive button is visible and the
                    // progress bar is hidden.
                    onLoaded(file);

                } catch (Exception e) {
                    e.printStackTrace();
                    dismiss();
                }

            }
        });

    }

    /**
     * The thread is returned so a caller can join or interrupt it. Any Exception from
     * FileLoader.load becomes showLoadError; showLoadingState only posts, so failures inside it
     * are handled in its own runnable.
     */
    protected Thread startLoading() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    FileLoader.load(file);
                    showLoadingState();
                } catch (Exception e) {
                    showLoadError(e);
                }
            }
        };

        thread.start();

        return thread;
    }


    public Button getPositiveButton() {
        return getDialog().getButton(DialogInterface.BUTTON_POSITIVE);
    }

    public ProgressBar getProgressBar() {
        return (ProgressBar) getContentView().findViewById(Id.L2);
    }

    public TextView getErrorText() {
        return (TextView) getContentView().findViewById(Id.w3);
    }

}
