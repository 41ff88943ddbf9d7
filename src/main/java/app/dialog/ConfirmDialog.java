/*
 * Builds a question dialog with an optional checkbox and reports the answer to a callback as a bit
 * mask. newConfirmDialog sets up the icon, title, message, checkbox and up to three button texts
 * on the base dialog, then shows it only when the activity exists and is not finishing; show,
 * newInstance, build and showConfirmDialog all go through it. Once the dialog is shown,
 * onDialogShown calls bindCheckbox, which can swap one button's label while the box is ticked and
 * passes changes on to a listener. onButtonClicked turns the pressed button into a result bit and
 * adds RESULT_CHECKED when the box is ticked and persists allows that button.
 */
package app.dialog;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.promise.CompletionCallback;
import utils.IconUtils;
import utils.NumberUtils;

/**
 * A question with a checkbox ("don't show again", "I accept the terms"). The callback receives the
 * answer as bits: 1 positive, 2 negative, 4 neutral, plus 8 when the box was ticked.
 */
public class ConfirmDialog extends CommonDialog {

    /**
     * The values are distinct powers of two, so a button bit can be OR-ed with RESULT_CHECKED:
     * positive with the box ticked gives 1 | 8 = 9, and negative with it ticked gives 10.
     */
    public static final int RESULT_POSITIVE = 1;
    public static final int RESULT_NEGATIVE = 2;
    public static final int RESULT_NEUTRAL = 4;
    public static final int RESULT_CHECKED = 8;

    /**
     * Receives the mask from onButtonClicked; when it is null, button presses produce no answer.
     */
    CompletionCallback<Integer> callback;
    /**
     * Null or empty means every button carries the checked bit; persists reads it.
     */
    int[] persistedButtons;
    String checkedButtonText;
    /**
     * A DialogInterface.BUTTON_* value handed to getButton, read only while checkedButtonText is
     * non-null.
     */
    int checkedButton;
    CompoundButton.OnCheckedChangeListener checkboxListener;

    /**
     * Shown at once. A numeric icon is a drawable id, any other is an image source. Button texts go
     * in order to positive, negative and neutral.
     */
    public static ConfirmDialog newConfirmDialog(FragmentActivity activity, Object icon, String title, String message, String checkboxLabel, String[] buttons, CompletionCallback<Integer> callback) {
        ConfirmDialog dialog = new ConfirmDialog();
        dialog.callback = callback;
        if (icon != null) {
            // The icon is chosen by its string form, so an Integer and a digit-only String both go
            // to setIcon.
            if (NumberUtils.isNumeric(icon.toString()))
                dialog.setIcon(IconUtils.toIconRes(icon));
            else
                dialog.setIconSource(IconUtils.toIconSource(icon));
        }
        dialog.setInputEnabled(false);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setCheckboxLabel(checkboxLabel);
        // The checkbox shows only when a label is given; showConfirmDialog passes null, so its
        // dialog has none.
        dialog.setCheckboxVisible(checkboxLabel != null);
        dialog.setCheckboxEnabled(true);
        // Texts past the third are ignored, and a shorter array leaves the remaining buttons'
        // texts unset here.
        if (buttons != null) {
            if (buttons.length > 0)
                dialog.setPositiveButtonText(buttons[0]);
            if (buttons.length > 1)
                dialog.setNegativeButtonText(buttons[1]);
            if (buttons.length > 2)
                dialog.setNeutralButtonText(buttons[2]);
        }
        // The dialog is returned even when it was not shown, for example with a null or finishing
        // activity.
        if (activity != null && !activity.isFinishing())
            dialog.showDialog(activity, "confirm");
        return dialog;
    }

    public static ConfirmDialog show(FragmentActivity activity, Object icon, String title, String message, String checkboxLabel, String[] buttons, CompletionCallback<Integer> callback) {
        return newConfirmDialog(activity, icon, title, message, checkboxLabel, buttons, callback);
    }

    public static ConfirmDialog newInstance(FragmentActivity activity, Object icon, String title, String message, String checkboxLabel, String[] buttons, CompletionCallback<Integer> callback) {
        return newConfirmDialog(activity, icon, title, message, checkboxLabel, buttons, callback);
    }

    public static ConfirmDialog build(FragmentActivity activity, Object icon, String title, String message, String checkboxLabel, String[] buttons, CompletionCallback<Integer> callback) {
        return newConfirmDialog(activity, icon, title, message, checkboxLabel, buttons, callback);
    }

    /** The advice reads as a paragraph under the message; this dialog has no checkbox. */
    public static ConfirmDialog showConfirmDialog(FragmentActivity activity, Object icon, String title, String message, String advice, String[] buttons, CompletionCallback<Integer> callback) {
        return newConfirmDialog(activity, icon, title, message + "\n\n" + advice, null, buttons, callback);
    }

    /** The buttons (DialogInterface.BUTTON_*) whose answer carries the ticked box; all when none. */
    public ConfirmDialog setPersistedButtons(int[] buttons) {
        this.persistedButtons = buttons;
        return this;
    }

    /** The text the button which shows while the box is ticked. */
    public ConfirmDialog setCheckedButtonText(String text, int which) {
        this.checkedButtonText = text;
        this.checkedButton = which;
        return this;
    }

    public ConfirmDialog setCheckboxListener(CompoundButton.OnCheckedChangeListener listener) {
        this.checkboxListener = listener;
        // bindCheckbox returns early when there is no checkbox, and onDialogShown binds again, so
        // the listener applies whether it is set before or after showing.
        bindCheckbox();
        return this;
    }

    public ConfirmDialog setOnCheckboxChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        return setCheckboxListener(listener);
    }

    public ConfirmDialog setCheckboxChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        return setCheckboxListener(listener);
    }

    public TextView getTermsView() {
        return getCheckboxLabelView();
    }

    public CheckBox getTermsCheckBox() {
        return getCheckBox();
    }

    /** Answers with the button as if pressed, closing the dialog when dismiss is set. */
    public void performButtonClick(int which, boolean dismiss) {
        dismissWithButton(which, dismiss);
    }

    @Override
    protected void onDialogShown(View contentView) {
        super.onDialogShown(contentView);
        // Binding here applies a listener or checked text that was set before the dialog was
        // shown.
        bindCheckbox();
    }

    private void bindCheckbox() {
        final CheckBox box = getCheckBox();
        if (box == null)
            return;
        // The button and its label are captured once per binding, and unticking restores this
        // snapshot. A later setCheckedButtonText takes effect only at the next binding.
        final Button button = checkedButtonText != null ? getButton(checkedButton) : null;
        final CharSequence uncheckedText = button != null ? button.getText() : null;
        // Replaces any earlier listener on the box, so only the latest binding acts.
        box.setOnCheckedChangeListener((view, checked) -> {
            if (button != null)
                button.setText(checked ? checkedButtonText : uncheckedText);
            if (checkboxListener != null)
                checkboxListener.onCheckedChanged(view, checked);
        });
    }

    @Override
    protected void onButtonClicked(DialogInterface dialog, int which) {
        super.onButtonClicked(dialog, which);
        if (callback == null)
            return;
        // Any other which value maps to 0, so the callback can receive 0, or 8 on its own.
        int result = which == DialogInterface.BUTTON_POSITIVE ? RESULT_POSITIVE
                : which == DialogInterface.BUTTON_NEGATIVE ? RESULT_NEGATIVE
                : which == DialogInterface.BUTTON_NEUTRAL ? RESULT_NEUTRAL : 0;
        CheckBox box = getCheckBox();
        // For example, with persistedButtons = {BUTTON_POSITIVE} and the box ticked, pressing
        // negative yields 2 without the 8 bit.
        if (box != null && box.isChecked() && persists(which))
            result |= RESULT_CHECKED;
        callback.onComplete(result);
    }

    private boolean persists(int which) {
        if (persistedButtons == null || persistedButtons.length == 0)
            return true;
        for (int b : persistedButtons)
            if (b == which)
                return true;
        return false;
    }
}
