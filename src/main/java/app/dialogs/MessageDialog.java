package app.dialogs;

import android.content.DialogInterface;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.dialog.CommonDialog;
import app.promise.CompletionCallback;
import app.resources.ResIdsBlockE;
import app.resources.ResourceIds;

import utils.IconUtils;
import utils.NumberUtils;

public class MessageDialog extends CommonDialog {
    CompletionCallback resultCallback;

    /**
     * Builds the dialog without showing it. A null icon uses the default message icon, and an icon
     * whose string form is numeric is resolved as a resource id.
     */
    public static MessageDialog newInstance(Object icon, String title, String message, String[] buttons, CompletionCallback callback){
        MessageDialog dialog = new MessageDialog();

        if(icon==null)
            dialog.setIcon(ResIdsBlockE.ic_message_default);
        else if(NumberUtils.isNumeric(icon.toString()))
            dialog.setIcon(IconUtils.resolveResId(icon));
        else
            dialog.setIconSource(IconUtils.resolveIcon(icon));
        dialog.setInputEnabled(false);
        dialog.setTitle(title);
        dialog.setMessage(message);
        // Buttons map in order to positive, negative and neutral. Entries past the third are
        // ignored, and a null or empty array sets no button text.
        if(buttons!=null){
            if(buttons.length>0) dialog.setPositiveButtonText(buttons[0]);
            if(buttons.length>1) dialog.setNegativeButtonText(buttons[1]);
            if(buttons.length>2) dialog.setNeutralButtonText(buttons[2]);
        }
        dialog.resultCallback = callback;
        return dialog;
    }

    /**
     * Shows a single OK button with no callback.
     */
    public static MessageDialog showDialog(FragmentActivity activity, int icon, String title, String message){
        String[] buttons = new String[]{activity.getString(ResourceIds.action_ok)};
        return showDialogWithButtons(activity, icon, title, message, buttons, null);
    }

    public static MessageDialog showDialogWithCallback(FragmentActivity activity, int icon, String title, String message, CompletionCallback callback){
        String[] buttons = new String[]{activity.getString(ResourceIds.action_ok)};
        return showDialogWithButtons(activity, icon, title, message, buttons, callback);
    }

    public static MessageDialog showDialogWithButtons(FragmentActivity activity, Object icon, String title, String message, String[] buttons, CompletionCallback callback){
        MessageDialog dialog = MessageDialog.newInstance(icon, title, message, buttons, callback);
        dialog.showDialog(activity, "QDialog");
        return dialog;
    }
    public static MessageDialog showMessage(FragmentActivity activity, String title, String message){
        return showDialogWithButtons(activity, null, title, message, new String[]{activity.getString(ResourceIds.action_ok)}, null);
    }

    public static MessageDialog showMessageWithCallback(FragmentActivity activity, String title, String message, String[] buttons, CompletionCallback callback){
        return showDialogWithButtons(activity, null, title, message, buttons, callback);
    }

    /**
     * After the base handling, the clicked button index i is passed unchanged to the callback.
     * Without a callback, only the base handling runs.
     */
    @Override
    protected void onButtonClicked(DialogInterface dialog, int i) {
        super.onButtonClicked(dialog, i);
        if(resultCallback!=null)
            resultCallback.onComplete(bitResults ? toBits(i) : i);
    }

    /**
     * Returns this so the call can be chained after newInstance.
     */
    public MessageDialog setResultCallback(CompletionCallback callback) {
        this.resultCallback = callback;
        return this;
    }

    // ---- Other names the callers use for the builders above ----

    public static MessageDialog show(FragmentActivity activity, Object icon, String title, String message, String[] buttons, CompletionCallback callback) {
        return showDialogWithButtons(activity, icon, title, message, buttons, callback);
    }

    public static MessageDialog show(FragmentActivity activity, String title, String message, String[] buttons, CompletionCallback callback) {
        return showDialogWithButtons(activity, null, title, message, buttons, callback);
    }

    public static MessageDialog create(FragmentActivity activity, Object icon, String title, String message, String[] buttons, CompletionCallback callback) {
        return showDialogWithButtons(activity, icon, title, message, buttons, callback);
    }

    /** Shown without any icon. */
    public static MessageDialog createNoIcon(FragmentActivity activity, String title, String message, String[] buttons, CompletionCallback callback) {
        MessageDialog dialog = showDialogWithButtons(activity, null, title, message, buttons, callback);
        dialog.setIconVisible(false);
        return dialog;
    }

    /** A text to read, with an OK button. */
    public static MessageDialog showText(FragmentActivity activity, String title, String text) {
        return showMessage(activity, title, text);
    }

    /** With a checkbox question, the callback gets bits instead of the button (see show below). */
    boolean bitResults;

    /** 1 positive, 2 negative, 4 neutral, plus 8 when the checkbox is ticked. */
    int toBits(int which) {
        int bits = which == DialogInterface.BUTTON_POSITIVE ? 1 : which == DialogInterface.BUTTON_NEGATIVE ? 2 : which == DialogInterface.BUTTON_NEUTRAL ? 4 : 0;
        return getCheckBox() != null && getCheckBox().isChecked() ? bits | 8 : bits;
    }

    /**
     * A message with a checkbox question under it (checkboxLabel); the callback gets the answer as
     * bits, as ConfirmDialog's: 1 positive, 2 negative, 4 neutral, plus 8 when the box is ticked.
     */
    public static MessageDialog show(FragmentActivity activity, Object icon, String title, String message, String checkboxLabel, String[] buttons, CompletionCallback callback) {
        MessageDialog dialog = MessageDialog.newInstance(icon, title, message, buttons, callback);
        dialog.bitResults = true;
        dialog.setCheckboxLabel(checkboxLabel);
        dialog.setCheckboxVisible(true);
        dialog.showDialog(activity, "QDialog");
        return dialog;
    }

    /** The positive button counts only once the checkbox is ticked (see clickButton). */
    boolean checkboxRequired;

    /** Shows the checkbox under the message. */
    public MessageDialog setCheckable(boolean checkable) {
        setCheckboxVisible(checkable);
        return this;
    }

    public MessageDialog setCheckboxRequired(boolean required) {
        this.checkboxRequired = required;
        return this;
    }

    public TextView getCheckboxTextView() {
        return getCheckboxLabelView();
    }

    /** A dialog the back key and an outside touch do not close. */
    public MessageDialog setLocked(boolean locked) {
        setCancelable(!locked);
        return this;
    }

    /** A window as wide as the screen. */
    public MessageDialog setFullWidth(boolean fullWidth) {
        if (fullWidth)
            setContentWidth(android.content.res.Resources.getSystem().getDisplayMetrics().widthPixels);
        return this;
    }

    /** A long message scrolls inside the dialog. */
    public MessageDialog setScrollable(boolean scrollable) {
        if (scrollable)
            addOnShowListener(d -> {
                TextView message = getMessageView();
                if (message != null && message.getMovementMethod() == null)
                    message.setMovementMethod(new android.text.method.ScrollingMovementMethod());
            });
        return this;
    }

    /**
     * Runs a button's click as if tapped, then closes the dialog when dismiss is set. A positive
     * click of a dialog whose checkbox is required and not ticked is ignored.
     */
    public void clickButton(int which, boolean dismiss) {
        if (checkboxRequired && which == DialogInterface.BUTTON_POSITIVE && !isCheckboxChecked())
            return;
        performButtonClick(which);
        if (dismiss)
            dismiss();
    }
}
