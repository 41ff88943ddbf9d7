/*
 * Shows a dialog that lists a form's fields for the user to fill in, with an optional consent
 * checkbox, and hands the form back when the user submits. createFormDialog sets up the dialog,
 * stores the form and the consent flag, shows the dialog, and then attaches a click listener that
 * passes the form to the callback on the positive button. Once the layout exists, onPostLayout
 * builds the field list and adjusts the header and checkbox depending on whether the form has
 * empty fields. It also replaces the positive button's handling, so the dialog closes only after
 * the fields validate and, when consent is required, the checkbox is checked.
 */
package app.survey.ui;

import android.content.DialogInterface;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.CommonDialog;
import app.dialogs.MessageDialog;
import app.forms.FormFieldAdapter;
import app.promise.CompletionCallback;
import app.resources.ResIdsBlockF;
import app.resources.ResIdsBlockG;
import app.resources.ResourceIds;

import com.quasatro.qcm.keystore.core.Form;

import app.utils.ViewUtils;

import app.text.ClickableLinkMovement;

public class FormFieldsDialog extends CommonDialog {
    View contentView;
    /**
     * When true, the consent checkbox is shown and must be checked before the positive button
     * submits.
     */
    boolean consentRequired;
    Form form;

    /**
     * Buttons are assigned by position: index 0 is positive, 1 is negative and 2 is neutral.
     * Entries after the third are ignored, and an empty array adds no buttons. checkboxEnabled
     * sets consentRequired, not the checkbox itself.
     */
    public static CommonDialog createFormDialog(FragmentActivity activity, Object icon, String title, String message, String[] buttons, Form form, boolean checkboxEnabled, CompletionCallback callback) {

        final FormFieldsDialog dialog = new FormFieldsDialog();

        dialog.setIcon(icon);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setContentLayout(ResIdsBlockG.dialog_survey_form);
        dialog.setLinkListener(new ClickableLinkMovement.LinkClickListener() {
            @Override
            public void onLinkClicked(String url, ClickableLinkMovement.LinkInfo type, String matchedText) {
                // Any link in the dialog text opens a placeholder message dialog instead of the
                // link target.
                MessageDialog.showMessage(activity, "Sorry, not yet implemented", "Should show a custom message from the author to justify the reason and the usage of data collected and the ability to contact the author of the quiz + a waning about privacy.");
            }

            @Override
            public void onLongClick(String matchedText) {

            }
        });

        if (buttons.length > 0)
            dialog.setPositiveButton(buttons[0]);

        if (buttons.length > 1)
            dialog.setNegativeButton(buttons[1]);

        if (buttons.length > 2)
            dialog.setNeutralButton(buttons[2]);

        dialog.form = form;
        // Auto-dismiss is off so that a tap on the positive button does not close the dialog on
        // its own. The handler set in onPostLayout dismisses it only after validation passes.
        dialog.setAutoDismiss(false);
        // The checkbox is always enabled here. Its visibility follows consentRequired in
        // onPostLayout.
        dialog.setCheckboxEnabled(true);

        dialog.consentRequired = checkboxEnabled;

        dialog.show(activity);

        // The listener is attached after show(). It reacts only to the positive button and passes
        // dialog.form, which is the Form object given to this method.
        if (callback != null)
            dialog.setDialogClickListener(new CommonDialog.DialogClickListener() {
                @Override
                public void onClick(CommonDialog f, int buttonClicked) {
                    if (buttonClicked == DialogInterface.BUTTON_POSITIVE) {
                        callback.onComplete(dialog.form);
                    }
                }
            });
        return dialog;
    }

    @Override
    protected void onPostLayout(View contentView) {
        super.onPostLayout(contentView);
        this.contentView = contentView;
        final View checkboxContainer = getCheckboxContainer();

        String checkLabel = getString(ResourceIds.form_consent_label);

        // A form with empty fields keeps its header and gets a longer consent label in small 8.5sp
        // text. Otherwise the header is hidden, the message is set to 12.7sp and the checkbox
        // container gets a top margin of 20 pixels.
        if (form != null && form.hasEmptyFields()) {
            checkLabel += " " + getString(ResourceIds.form_consent_note);
            getCheckboxLabelView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 8.5f);
        } else {
            contentView.findViewById(ResIdsBlockF.form_header).setVisibility(View.GONE);
            getMessageView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.7f);


            final LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams) checkboxContainer.getLayoutParams();
            linearLayoutParams.setMargins(linearLayoutParams.leftMargin, 20, linearLayoutParams.rightMargin, linearLayoutParams.bottomMargin);

        }

        // The label is parsed as HTML and given a movement method so that links inside it respond
        // to taps.
        getCheckboxLabelView().setText(Html.fromHtml(checkLabel));
        getCheckboxLabelView().setMovementMethod(new LinkMovementMethod());
        final RecyclerView view = contentView.findViewById(ResIdsBlockF.form_fields_list);
        view.setLayoutManager(new LinearLayoutManager(getActivity()));
        view.setScrollBarSize(8);
        view.setPadding(0, 15, 0, 15);
        final FormFieldAdapter adapter = new FormFieldAdapter();
        // When a form is set, its fields fill the list.
        if (form != null)
            adapter.setFields(form.getFields());
        adapter.setFieldHint(getString(ResourceIds.form_field_hint));
        adapter.setFieldError(getString(ResourceIds.form_field_error));
        view.setAdapter(adapter);
        checkboxContainer.setVisibility(consentRequired ? View.VISIBLE : View.GONE);

        // Replaces the positive button's default handling. When validate() returns false the
        // dialog simply stays open. On success, performButtonClick routes to the listener set in
        // createFormDialog, and dismiss then closes the dialog.
        getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean valid = adapter.validate();
                // the consent checkbox must be checked before the form can be submitted
                if (valid && consentRequired && !getCheckBox().isChecked()) {
                    // Vibrates for 40 ms, makes the label focusable so its error can be shown,
                    // moves focus to it, and returns so the dialog stays open.
                    ViewUtils.vibrate(getActivity(), 40L);
                    getCheckboxLabelView().setFocusable(true);
                    getCheckboxLabelView().setFocusableInTouchMode(true);
                    getCheckboxLabelView().setError(getString(ResourceIds.consent_required));
                    getCheckboxLabelView().requestFocus();
                    return;
                }
                if (valid) {
                    performButtonClick(DialogInterface.BUTTON_POSITIVE);
                    dismiss();
                }
            }
        });

        // Checking or unchecking the box clears the consent error set by the positive button
        // handler.
        if (consentRequired)
            getCheckBox().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    getCheckboxLabelView().setError(null);
                }
            });
    }
}
