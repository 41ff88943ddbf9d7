/*
 * Lets the user type the name of a stored package and open it from the storage returned by
 * AnalyticsProvider. As the text changes, afterTextChanged asks the storage whether the name
 * exists and shows the Open button only then, so onButtonClicked normally runs openFile with a
 * known name. openFile reports the outcome straight to resultListener and shows its own toast,
 * without using the base class's notify helpers.
 */
package app.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.core.AnalyticsProvider;
import app.resources.ResIdsBlockC;
import app.resources.ResIdsBlockE;
import app.resources.ResourceIds;
import utils.IconUtils;
import com.android.quasatro.core.uis.views.ToastUtils;
import com.quasatro.core.io.QcmFile;

@Deprecated
public class OpenFileDialog extends BasePackageDialog implements TextWatcher {
    public OpenFileDialog() {
    }

    /**
     * Sanitizes the trimmed name, opens it synchronously on the calling thread and picks the
     * success or failure text. The toast is shown in both cases, after the listener has been
     * called.
     */
    private void openFile(String targetTitle){
        String title = IconUtils.sanitize(targetTitle.trim());
        QcmFile source = null;

        String message = getString(ResourceIds.packageLoadedMessage)+"...";

        try {
            // The opened file is handed on as the loaded package; if open throws, the success call
            // is skipped.
            source = AnalyticsProvider.getStorage().open( title);
            if( resultListener != null)
                resultListener.onPackageLoaded(source);

        } catch (Exception e) {
            e.printStackTrace();
            if( resultListener != null)
                resultListener.onPackageError(title, null, e);

            // On failure the default text is replaced: a name of Quiz yields the failure format
            // filled with Quiz.
            message =String.format(getString(ResourceIds.packageLoadFailedMessage), title);
        }

        // 1 is the value of Toast.LENGTH_LONG.
        ToastUtils.makeToast(getContext(), message, 1).show();

    }

    /**
     * Builds, configures and shows the dialog in one call under the tag QDialog. The callback must
     * be set here because openFile reads it later.
     */
    public static OpenFileDialog newInstance(FragmentActivity owner, PackageCallback result) {

        final OpenFileDialog openFileDialog = new OpenFileDialog();
        openFileDialog.resultListener = result;
        openFileDialog.setIcon(ResIdsBlockE.openFileIcon);
        openFileDialog.setInputEnabled(true);

        openFileDialog.showDialog(owner, "QDialog");
        return openFileDialog;
    }


    @Override
    protected void onButtonClicked(DialogInterface dialog, int which) {
        super.onButtonClicked(dialog, which);
        if(which == DialogInterface.BUTTON_POSITIVE){
            String text = getInputText();
            openFile(text);
        }
    }

    @Override
    protected void onPostLayout(View view) {
        super.onPostLayout(view);
        // The positive button starts hidden and appears only when afterTextChanged finds a
        // matching name.
        getDialog().getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
        getInputView().addTextChangedListener(this);
        // The message view keeps the warning colour for the whole life of the dialog.
        getMessageView().setTextColor(getActivity().getResources().getColor(ResIdsBlockC.warningColor));
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * The lookup uses the trimmed, lowercased text. A name found in the store shows the button. A
     * name not found hides the button. Null or empty input hides both the button and the message.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if(s!=null) {
            String text = String.valueOf(s).trim();
            if (text.length() > 0) {
                if (AnalyticsProvider.getStorage().exists(text.toLowerCase())) {
                    getMessageView().setVisibility(View.GONE);
                    getDialog().getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                } else {
                    getMessageView().setVisibility(View.GONE);
                    getDialog().getButton(
                            DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
                }
            } else {
                getMessageView().setVisibility(View.GONE);
                getDialog().getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
            }
        }else{
            getMessageView().setVisibility(View.GONE);
            getDialog().getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A failure while reading the label strings is only logged, and the dialog is left without
        // those labels.
        try {
            setTitle(getString(ResourceIds.openFileTitle));
            setInputHint(getString(ResourceIds.nameHint)+"...");
            setPositiveButtonText(getString(ResourceIds.openButton));
            setNegativeButtonText(getString(ResourceIds.cancelButton));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
