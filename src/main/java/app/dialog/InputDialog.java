/*
 * A CommonDialog with a text field whose positive button passes the input to callback. The
 * newInputDialog builders set icon, texts and up to three buttons; the one without an activity
 * only builds, and the others also show it under tag QDialog. When watchInput is set before the
 * dialog appears, onDialogShown attaches okButtonWatcher. The watcher keeps the positive button
 * disabled while the field is empty and, with compareToOriginal, while the text equals the first
 * text given to setInputText. getInputText trims by default.
 */
package app.dialog;

import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.Objects;

import app.promise.CompletionCallback;

import utils.IconUtils;
import utils.NumberUtils;
import utils.StringUtils;

import app.res.DialogConstants;
import resources.Strings;

/**
 * An CommonDialog with a text field. The callback receives getInputText() on the positive
 * button only.
 */
public class InputDialog extends CommonDialog {

    CompletionCallback callback;
    String originalText;

    /**
     * Builds but does not show; callers such as the unlock dialogs in Dialogs call showDialog
     * themselves.
     */
    public static InputDialog newInputDialog(Object icon, String title, String message, String inputText, String inputHint, String[] buttons, CompletionCallback completion){
        InputDialog dialog = new InputDialog();
        dialog.callback = completion;
        if(icon == null)
            dialog.setIcon(DialogConstants.ic_input);
        else if(NumberUtils.isNumeric(icon.toString()))
            dialog.setIcon(IconUtils.toIconResource(icon));
        else
            dialog.setIconSource(IconUtils.toIconSource(icon));
        dialog.setInputEnabled(true);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setInputText(inputText);
        dialog.setInputHint(inputHint);
        if(buttons != null) {
            if (buttons.length > 0)
                dialog.setPositiveButtonText(buttons[0]);
            if (buttons.length > 1)
                dialog.setNegativeButtonText(buttons[1]);
            if (buttons.length > 2)
                dialog.setNeutralButtonText(buttons[2]);
        }

        return dialog;
    }

    public static InputDialog newInputDialog(FragmentActivity activity, int iconResId, String title, String message, String inputText, String inputHint, CompletionCallback callback){
        String[] buttons = { activity.getString(Strings.ok), activity.getString(Strings.cancel) };
        return newInputDialog(activity, iconResId, title, message, inputText, inputHint, buttons, callback);
    }

    public static InputDialog newInputDialog(FragmentActivity activity, Object icon, String title, String message, String inputText, String inputHint, String[] buttons, CompletionCallback callback){
        InputDialog dialog = new InputDialog();
        dialog.callback = callback;
        if(icon == null)
            dialog.setIcon(DialogConstants.ic_input);
        else if(NumberUtils.isNumeric(icon.toString()))
            dialog.setIcon(IconUtils.toIconResource(icon));
        else
            dialog.setIconSource(IconUtils.toIconSource(icon));
        dialog.setInputEnabled(true);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setInputText(inputText);
        dialog.setInputHint(inputHint);
        if(buttons != null) {
            if (buttons.length > 0)
                dialog.setPositiveButtonText(buttons[0]);
            if (buttons.length > 1)
                dialog.setNegativeButtonText(buttons[1]);
            if (buttons.length > 2)
                dialog.setNeutralButtonText(buttons[2]);
        }

        dialog.showDialog(activity, "QDialog");

        return dialog;
    }

    public static InputDialog newInputDialog(FragmentActivity activity, String title, String message, String inputText, String inputHint, CompletionCallback callback){
        return newInputDialog(activity, null, title, message, inputText, inputHint, new String[]{ activity.getString(Strings.ok),  activity.getString(Strings.cancel) }, callback);
    }

    @Override
    public CommonDialog setInputText(String inputText) {
        // Only the first non-null value is remembered: null, then "a", then "b" leaves
        // originalText as "a".
        if(this.originalText == null)
            originalText = inputText;
        return super.setInputText(inputText);
    }

    @Override
    protected void onButtonClicked(DialogInterface dialog, int which) {
        // Only BUTTON_POSITIVE reaches the callback; negative and neutral clicks are not reported.
        super.onButtonClicked(dialog, which);
        if(callback != null) {

            if (which == DialogInterface.BUTTON_POSITIVE)
                callback.onComplete(getInputText());

        }
    }

    /**
     * Runs on every edit. The button is enabled for non-empty text and, with compareToOriginal,
     * only if the text also differs from originalText. The raw, untrimmed text is checked, so "  "
     * enables OK even though getInputText returns "".
     */
    TextWatcher okButtonWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence result, int i, int i1, int count) {

            View view = InputDialog.this.dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if(view != null) {
                boolean enabled = result.length() > 0;
                if(enabled && compareToOriginal)
                    enabled = !Objects.equals(originalText,result.toString());

                view.setEnabled(enabled);
            }

        }
        @Override
        public void afterTextChanged(Editable editable) {
        }
    };

    /**
     * Must be true before the dialog is shown for the watcher to be attached. compareToOriginal
     * defaults to false and trimInput to true.
     */
    boolean watchInput = false;
    boolean compareToOriginal = false;
    boolean trimInput = true;

    @Override
    protected void onDialogShown(View view) {
        super.onDialogShown(view);
        TextView inputView = getInputView();
        if(inputView != null && watchInput)
        {
            updateOkEnabled(true);
            inputView.addTextChangedListener(okButtonWatcher);
        }
    }

    /**
     * Acts only while the input is empty: enabled=true disables the positive button and false
     * re-enables it. Non-empty input leaves the button alone.
     */
    public void updateOkEnabled(boolean enabled)
    {
        if(getInputView() != null) {
            if (StringUtils.isEmpty(getInputText())) {
                View view = getButton(DialogInterface.BUTTON_POSITIVE);
                if (view != null)
                    view.setEnabled(!enabled);
            }
        }
    }

    public InputDialog setWatchInput(boolean watchInput)
    {
        // After the dialog is shown this only updates the button. The watcher is attached solely
        // in onDialogShown, so turning watching on late does not track later edits.
        if(isShown())
            updateOkEnabled(watchInput);
        this.watchInput = watchInput;
        return this;
    }
    @Override
    public String getInputText() {
        EditText inputView = getInputView();
        if(inputView == null || inputView.getText() == null)
            return null;
        String s =  inputView.getText().toString();
        if(trimInput)
            s = s.trim();
        return s;
    }
}
