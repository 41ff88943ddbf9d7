/*
 * Lets the user edit how a Qcm's propositions behave: case sensitivity, smart input, the
 * randomization type, and per-exercise limits on the total number of propositions and on true
 * propositions. Each toggle, stepper or input change is first passed to validateChange, which asks
 * every registered ProposalValidator. An accepted change is written into the Qcm, either through
 * its extras or its setters. isChecked then calls updateViews, which redraws every toggle and
 * label from the Qcm, so a vetoed change snaps back on screen. setQcm must supply the Qcm before
 * the user interacts with the dialog, and isChecked does nothing until onCreate has bound the
 * views.
 */
package app.dialogs2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.dialog.CommonDialog;
import app.dialog.Dialogs;
import app.dialog.InputDialog;

import app.cache.DateFormatter;
import app.cache.NullableParcelable;

import app.promise.Checkable;
import app.promise.CompletionCallback;

import app.qcm.util.QcmTypeResources;

import app.res.DrawableResIds;
import app.res.IdResIds;
import app.res.LayoutResIds;
import app.res.StringResIds;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.interfaces.QcmTypeHandler;
import com.quasatro.core.utils.Bundle;

import it.beppi.tristatetogglebutton_library.TriStateToggleButton;

import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;

import utils.IconUtils;

import app.text.ClickableLinkMovement;

/**
 * Serves as its own click listener for the setting rows, the steppers and the count texts, so
 * onClick tells them apart by comparing the clicked view with the stored fields.
 */
public class ProposalSettingsDialog extends BottomSheetDialog implements Checkable, View.OnClickListener
{
    /**
     * A change is vetoed when validate returns true. The action key names the setting, such as
     * "proposal_max_answer" or "proposal_input_help", and the value arrives wrapped in a
     * NullableParcelable, which may hold null.
     */
    public interface ProposalValidator
    {
        boolean validate(Qcm qcm, String key, NullableParcelable value);
    }
    /**
     * The Qcm being edited. It is null until setQcm runs, and the handlers dereference it without
     * a null check.
     */
    Qcm qcm;
    TextView caseSensitiveLabel;
    TextView randomizationLabel;
    TextView smartInputLabel;
    TextView maxPropositionLabel;
    TextView maxTruePropositionLabel;

    TextView maxPropositionText;
    TextView maxTruePropositionText;
    TextView typeInfoText;

    TriStateToggleButton caseSensitiveToggle;
    TriStateToggleButton randomizationToggle;
    TriStateToggleButton smartInputToggle;

    View caseSensitiveRow;
    View randomizationRow;
    View randomizationOnRow;
    View smartInputRow;
    View maxPropositionRow;
    View maxTruePropositionRow;
    View maxPropositionIncrement;
    View maxPropositionDecrement;
    View maxTruePropositionIncrement;
    View maxTruePropositionDecrement;
    View typeInfoRow;

    /**
     * Set at the end of onCreate, once every view field is bound. isChecked reads it so that
     * updateViews never runs against unbound views.
     */
    boolean initialized = false;
    /**
     * Validators are kept in the order that addValidator's index gives them. The queue is cleared
     * in onDetachedFromWindow, so a dialog that is shown again starts with no validators.
     */
    ConcurrentLinkedQueue<ProposalValidator> validators = new ConcurrentLinkedQueue<>();

    /**
     * Assigned only when the constructor's context is a FragmentActivity. It hosts the message
     * dialogs, toasts, input dialog and link intents.
     */
    FragmentActivity activity;

    public ProposalSettingsDialog(Context context, int theme) {
        super(context, theme);
        if(context instanceof FragmentActivity)
        activity = (FragmentActivity) context;
    }

    /**
     * Both mid and off map to false, so case sensitivity is stored as two-state even though the
     * widget has three states.
     */
    private boolean isToggleOn(TriStateToggleButton.ToggleStatus toggleStatus){
        return TriStateToggleButton.ToggleStatus.on == toggleStatus;
    }
    /**
     * Maps mid to null, meaning the setting is unset and the default applies; off maps to false
     * and on maps to true. Any other status, including null, also gives null.
     */
    private Boolean toNullableBoolean(TriStateToggleButton.ToggleStatus toggleStatus){
        if(TriStateToggleButton.ToggleStatus.mid ==toggleStatus)
            return null;
        else if(TriStateToggleButton.ToggleStatus.off ==toggleStatus)
        {
            return false;
        }
        else if(TriStateToggleButton.ToggleStatus.on == toggleStatus)
        {
           return true;
        }
        return null;
    }
    /**
     * Maps mid to IF_NEEDED, off to NEVER and on to ALWAYS. An unrecognized status falls back to
     * IF_NEEDED, the same as mid.
     */
    private String toRandomizationType(TriStateToggleButton.ToggleStatus toggleStatus){
        if(TriStateToggleButton.ToggleStatus.mid ==toggleStatus)
            return Qcm.PROPOSITION_RANDOMIZATION_TYPE_IF_NEEDED;
        else if(TriStateToggleButton.ToggleStatus.off ==toggleStatus)
        {
            return Qcm.PROPOSITION_RANDOMIZATION_TYPE_NEVER;
        }
        else if(TriStateToggleButton.ToggleStatus.on == toggleStatus)
        {
            return Qcm.PROPOSITION_RANDOMIZATION_TYPE_ALWAYS;
        }
        return Qcm.PROPOSITION_RANDOMIZATION_TYPE_IF_NEEDED;
    }
    /**
     * Opens links tapped inside the help dialogs with an ACTION_VIEW intent. Any exception from
     * parsing the URL or starting the activity is logged and reported with a short toast.
     */
    private void openUrl(String url)
    {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            activity.startActivity(intent);
        } catch (Exception err) {
            err.printStackTrace();
            Toast.makeText(activity, StringResIds.open_link_failed, Toast.LENGTH_SHORT).show();
        }
    }
    // A change is allowed only if no registered validator vetoes it (returns true).
    private boolean validateChange(String action, Object value)
    {
        // With no validators registered, the value is never wrapped and the change is allowed.
        if(!validators.isEmpty())
        {

            boolean allowed = true;
            // The value is wrapped once, and the same wrapper is passed to each validator.
            NullableParcelable v = new NullableParcelable(value);
            for (ProposalValidator validator: validators)
            {
                // Every validator runs, even after one has vetoed, because &= does not
                // short-circuit. For example, validators returning false and then true give true &
                // true = true, then true & false = false.
                allowed &= !validator.validate(qcm, action, v);
            }
            return allowed;
        }
        return true;
    }
    /**
     * Stores the new default in the extras, pushes it onto every proposition, and checks the
     * "open" type for a conflict with smart input. If smart input is explicitly true, the user is
     * asked to choose between the two. Otherwise the smart input toggle is simply set to mid.
     */
    private void onCaseSensitiveToggled(boolean caseSensitive)
    {

        // The value is stored before the conflict dialog opens, so that the dialog's non-positive
        // path can write false back over it.
        qcm.putExtra("qcmmaker_default_case_sensitive", caseSensitive);
        setCaseSensitiveOnPropositions(caseSensitive);
        if("open".equals(qcm.getType()) && caseSensitive)
        {
            if(qcm.getExtras().getBoolean("quasatro_allow_smart_input"))
            {
                // The conflict message names the case-sensitivity label first and the smart-input
                // label second. Each label is formatted with an empty argument and has its
                // newlines removed.
                Dialogs.createMessageDialog(activity, DrawableResIds.ic_warning, getContext().getString(StringResIds.conflict_title), getContext().getString(StringResIds.conflict_message, getContext().getString(StringResIds.case_sensitive_label, "").replace("\n", ""), getContext().getString(StringResIds.smart_input_label, "").replace("\n", ""))
                                , new String[]{getContext().getString(StringResIds.action_confirm), getContext().getString(StringResIds.action_cancel)}, new CommonDialog.ButtonClickListener() {
                                    @Override
                                    public void onClick(CommonDialog dialog, int which) {
                                        // The positive button keeps case sensitivity, which was
                                        // just switched on, and clears smart input. Any other
                                        // button keeps smart input and turns case sensitivity back
                                        // off. Either outcome is dropped if a validator vetoes it.
                                        if(which == DialogInterface.BUTTON_POSITIVE){
                                            if (validateChange("proposal_input_help", null)) {
                                                smartInputToggle.setToggleMid(true);
                                                qcm.getExtras().remove("quasatro_allow_smart_input");
                                            }
                                        }
                                        else if(validateChange("proposal_case_sensitiveness", Boolean.FALSE))
                                        {
                                            caseSensitiveToggle.setToggleOff(true);
                                            qcm.putExtra("qcmmaker_default_case_sensitive", Boolean.FALSE);
                                            setCaseSensitiveOnPropositions(false);
                                        }
                                    }
                                });
            }
            else
            {
                smartInputToggle.setToggleMid(true);
            }
        }

        // Runs at once, before the user answers any conflict dialog. The dialog's buttons change
        // the toggles and the Qcm directly instead of calling it.
        isChecked();
    }
    /**
     * A null value removes the extras key, so the Qcm falls back to its default. A boolean value
     * is stored. A conflict is checked only when smart input is switched on for an "open" type
     * whose qcm.isCaseSensitive() is true.
     */
    private void onSmartInputToggled(Boolean b)
    {
        if(b == null)
        {
            qcm.getExtras().remove("quasatro_allow_smart_input");
        }
        else
        {
            qcm.putExtra("quasatro_allow_smart_input", b.booleanValue());
            if(b && "open".equals(qcm.getType()) && qcm.isCaseSensitive())
            {
                // The labels appear in the opposite order to the case-sensitivity conflict: smart
                // input first, then case sensitivity.
                Dialogs.createMessageDialog(activity, DrawableResIds.ic_warning, getContext().getString(StringResIds.conflict_title), getContext().getString(StringResIds.conflict_message, getContext().getString(StringResIds.smart_input_label, "").replace("\n", ""), getContext().getString(StringResIds.case_sensitive_label, "").replace("\n", ""))
                        , new String[]{getContext().getString(StringResIds.action_confirm), getContext().getString(StringResIds.action_cancel)}, new CommonDialog.ButtonClickListener() {
                            @Override
                            public void onClick(CommonDialog dialog, int which) {
                                // This mirrors the case-sensitivity conflict. The positive button
                                // keeps smart input, which was just switched on, and turns case
                                // sensitivity off. Any other button clears smart input instead.
                                if(which != DialogInterface.BUTTON_POSITIVE){

                                    if (validateChange("proposal_input_help", null)) {
                                        smartInputToggle.setToggleMid(true);
                                        qcm.getExtras().remove("quasatro_allow_smart_input");
                                    }
                                }
                                else if(validateChange("proposal_case_sensitiveness", Boolean.FALSE))
                                {
                                    caseSensitiveToggle.setToggleOff(true);
                                    qcm.putExtra("qcmmaker_default_case_sensitive", Boolean.FALSE);
                                    setCaseSensitiveOnPropositions(false);
                                }
                            }
                        });
            }
        }
        isChecked();
    }
    /**
     * Redraws every control from the Qcm. Toggles and labels read the parameter, while the limit
     * texts read this.qcm; both are the same object when called from isChecked.
     */
    private void updateViews(Qcm qcm)
    {

        // A missing key counts as case-insensitive, so the toggle is only ever set on or off here
        // and never mid.
        boolean caseSensitive = qcm.getExtras().getBoolean("qcmmaker_default_case_sensitive", false);
        // All three state strings start as state_default. This is why the IF_NEEDED branch below
        // can leave randomizationState untouched when the toggle is already mid.
        String randomizationState = getContext().getString(StringResIds.state_default);
        String smartInputState = randomizationState;
        String caseSensitiveState = randomizationState;
        String rand = qcm.getPropositionRandomizationType();
        if(caseSensitive)
        {
            caseSensitiveToggle.toggleOn();
            caseSensitiveState = getContext().getString(StringResIds.case_sensitive);
        }
        else
        {
            caseSensitiveToggle.toggleOff();
            caseSensitiveState = getContext().getString(StringResIds.case_insensitive);
        }
        // Only ALWAYS shows randomizationOnRow. Any other value, including null, hides it.
        if(Objects.equals(rand, Qcm.PROPOSITION_RANDOMIZATION_TYPE_ALWAYS))
        {
            randomizationToggle.toggleOn();
            randomizationOnRow.setVisibility(View.VISIBLE);
            randomizationState = getContext().getString(StringResIds.state_yes);
        }
        else
        {
            randomizationOnRow.setVisibility(View.GONE);
            if(Objects.equals(rand, Qcm.PROPOSITION_RANDOMIZATION_TYPE_NEVER)){

                randomizationToggle.toggleOff();
                randomizationState = getContext().getString(StringResIds.state_no);
            }
            else
            {
                // toggleMid is called only when the toggle is not already mid. Either way the
                // label ends up as state_default.
                if(randomizationToggle.getToggleStatus() != TriStateToggleButton.ToggleStatus.mid){
                    randomizationToggle.toggleMid();
                    randomizationState = getContext().getString(StringResIds.state_default);
                }
            }
        }

        Bundle extras = qcm.getExtras();
        // A missing key means unset, which shows as mid with the default label. A present key
        // shows on or off according to the stored boolean.
        if (!extras.containsKey("quasatro_allow_smart_input")) {

            if(smartInputToggle.getToggleStatus() != TriStateToggleButton.ToggleStatus.mid)
                smartInputToggle.toggleMid();

            smartInputState = getContext().getString(StringResIds.state_default);
        } else if (extras.getBoolean("quasatro_allow_smart_input")) {

            smartInputToggle.setToggleStatus(TriStateToggleButton.ToggleStatus.on);
            smartInputState =getContext().getString(StringResIds.state_yes);
        } else {

            smartInputToggle.setToggleStatus(TriStateToggleButton.ToggleStatus.off);
            smartInputState =getContext().getString(StringResIds.state_no);
        }


        randomizationLabel.setText(getContext().getString(StringResIds.randomization_label, randomizationState));
        smartInputLabel.setText(getContext().getString(StringResIds.smart_input_label, smartInputState));
        caseSensitiveLabel.setText(getContext().getString(StringResIds.case_sensitive_label, caseSensitiveState));
        // A limit of zero or less means unlimited and is shown as "∞". For example, 0 shows "∞"
        // and 3 shows "3".
        maxTruePropositionText.setText(this.qcm.getMaxTruePropositionPerExercise() > 0 ? ""+this.qcm.getMaxTruePropositionPerExercise() : "∞");
        maxPropositionText.setText(this.qcm.getMaxPropositionPerExercise() > 0 ? ""+this.qcm.getMaxPropositionPerExercise() : "∞");
        maxTruePropositionLabel.setText(getContext().getString(StringResIds.max_true_propositions_label));
        maxPropositionLabel.setText(getContext().getString(StringResIds.max_propositions_label));
        // The rows are adapted to the Qcm type only when a type is set. Rows other than
        // randomizationOnRow and typeInfoRow are only ever hidden here, never made visible again.
        if(null != qcm.getType()){
            QcmTypeHandler q = Quasatro.retrieveTypeHandler(qcm, QcmTypeHandler.DEFAULT);

            // The ordering and matching types hide all four setting rows and show a type hint
            // instead. Returning early leaves both limit rows as they were.
            if("put_in_order".equals(qcm.getType())||"match_each_column".equals(qcm.getType()) || "match_all_column".equals(qcm.getType()) )
            {
                randomizationRow.setVisibility(View.GONE);
                randomizationOnRow.setVisibility(View.GONE);
                smartInputRow.setVisibility(View.GONE);
                caseSensitiveRow.setVisibility(View.GONE);
                typeInfoRow.setVisibility(View.VISIBLE);
                typeInfoText.setText(getContext().getString(StringResIds.type_info_title)+" :\n"+ QcmTypeResources.getHintForQcm(getContext(), qcm));
                return;
            }
            else if(!q.isTypeAllowPropositionRandomization())
            {
                randomizationRow.setVisibility(View.GONE);
                randomizationOnRow.setVisibility(View.GONE);
                maxPropositionRow.setVisibility(View.GONE);
                maxTruePropositionRow.setVisibility(View.GONE);
            }
            // The blank-filling types hide only the smart input row.
            if("fill_in_each_blank".equals(qcm.getType()) || "fill_in_all_blank".equals(qcm.getType())){
                smartInputRow.setVisibility(View.GONE);
            }
            typeInfoRow.setVisibility(View.GONE);
        }

    }
    /**
     * Applies the flag to each proposition currently in the Qcm, through the setter on each one.
     */
    private void setCaseSensitiveOnPropositions(boolean caseSensitive)
    {
        for (Qcm.Proposition prop: qcm.getPropositions()) {
            prop.setCaseSensitive(caseSensitive);
        }
    }
    /**
     * Inserts the validator into the queue at the given index through DateFormatter.insert,
     * passing true as its flag, and returns that call's result.
     */
    public boolean addValidator(ProposalValidator validator, int index) {
        return DateFormatter.insert(validators, validator, true, index);
    }
    /**
     * Only stores the reference. If the dialog is already created, call isChecked afterwards to
     * redraw the views.
     */
    public void setQcm(Qcm qcm) {
        this.qcm = qcm;
    }

    /**
     * Returns false and touches nothing before onCreate has finished. Otherwise it redraws every
     * view from the Qcm and returns true. The handlers call it after each change so that the
     * labels follow the Qcm.
     */
    public boolean isChecked() {
        if(!initialized)
            return false;
        updateViews(qcm);
        return true;
    }

    @Override
    public void onClick(final View clicked) {
        // Tapping a setting row opens a help dialog; it never changes a value.
        if(clicked == caseSensitiveRow || clicked == smartInputRow ||clicked == randomizationRow||clicked == maxPropositionRow
                ||clicked == maxTruePropositionRow) {
            // ic_info is only an initial value, since each of the five row branches replaces it.
            int iconResId = DrawableResIds.ic_info;
            String title ="";
            String message="";
            if(clicked == caseSensitiveRow)
            {
                iconResId = DrawableResIds.ic_case_sensitive;
                title =caseSensitiveLabel.getText().toString();
                message = getContext().getString(StringResIds.case_sensitive_help);
            }
            else if(clicked == smartInputRow)
            {
                iconResId = DrawableResIds.ic_smart_input;
                title =smartInputLabel.getText().toString();
                message = getContext().getString(StringResIds.smart_input_help);
            }
            else if(clicked == randomizationRow)
            {
                iconResId = DrawableResIds.ic_randomization;
                title =randomizationLabel.getText().toString();
                message = getContext().getString(StringResIds.randomization_help);

            }

            else if(clicked == maxPropositionRow)
            {
                iconResId = DrawableResIds.ic_max_propositions;
                String max = activity.getString(StringResIds.max_propositions_title);
                // The title is built as "name\ncount", and the newline is later turned into " ("
                // with ")" appended. For example, a title of "Max\n5" is shown as "Max (5)".
                title = max+"\n"+ (qcm.getMaxPropositionPerExercise() > 0 ? qcm.getMaxPropositionPerExercise() : "∞" );
                message = getContext().getString(StringResIds.max_propositions_help);
            }
            else if(clicked == maxTruePropositionRow)
            {
                iconResId = DrawableResIds.ic_max_propositions;
                String max =activity.getString(StringResIds.max_true_propositions_title);
                title = max+"\n"+ (qcm.getMaxTruePropositionPerExercise() > 0 ? qcm.getMaxTruePropositionPerExercise() : "∞" );
                message = getContext().getString(StringResIds.max_true_propositions_help);
            }
            // Newlines in the help text become <br/> tags before the text reaches the message
            // dialog. Links in that dialog are routed to openUrl, and long presses are ignored.
            String finalMessage = message.replace("\n", "<br/>");
            Dialogs.createMessageDialog(activity, iconResId, title.replace("\n", " (")+")", finalMessage).setLinkListener(new ClickableLinkMovement.LinkClickListener() {
                @Override
                public void onLinkClicked(String s, ClickableLinkMovement.LinkInfo linkInfo, String s1) {
                    openUrl(s1);
                }

                @Override
                public void onLongClick(String s) {

                }
            });
        }
        else if(clicked == maxTruePropositionDecrement || clicked == maxTruePropositionIncrement)
        {
            // v stays null when decrementing from zero or less, so nothing is validated or stored
            // at the unlimited floor. Decrementing from 1 gives 0, which is shown as "∞", and
            // incrementing from 0 gives 1.
            Integer v = null;
            if(clicked == maxTruePropositionDecrement)
            {
                    if (qcm.getMaxTruePropositionPerExercise() > 0) {
                        v = qcm.getMaxTruePropositionPerExercise()- 1;
                    }
            }
            else
            {
                    v = qcm.getMaxTruePropositionPerExercise() + 1;
            }
            if(null != v&& validateChange("proposal_max_true_answer", v)){
                qcm.setMaxTruePropositionPerExercise(v);

            }
            // The text is refreshed from the Qcm whether or not a validator accepted the change.
            maxTruePropositionText.setText(qcm.getMaxTruePropositionPerExercise() > 0 ? ""+qcm.getMaxTruePropositionPerExercise() : "∞");
        }
        else if(clicked == maxPropositionDecrement || clicked == maxPropositionIncrement)
        {
            // v starts at 0, so decrementing from a value of 2 or less proposes 0, meaning
            // unlimited, and that 0 is still validated and stored. For example, 5 becomes 4, and 2
            // becomes 0, shown as "∞". The stepper therefore never reaches 1.
            int v = 0;
            if(clicked == maxPropositionDecrement)
            {
                    if (qcm.getMaxPropositionPerExercise() > 2) {
                        v = qcm.getMaxPropositionPerExercise()- 1;
                    }
            }
            else
            {
                    // From "unlimited" (0 or less) the count jumps by two.
                    v = qcm.getMaxPropositionPerExercise() + (qcm.getMaxPropositionPerExercise() > 0 ? 1 : 2);
            }
            if(validateChange("proposal_max_answer", v)){
                qcm.setMaxPropositionPerExercise(v);
            }
            maxPropositionText.setText(qcm.getMaxPropositionPerExercise() > 0 ? ""+qcm.getMaxPropositionPerExercise() : "∞");
        }
        else if(clicked == maxPropositionText || clicked == maxTruePropositionText) {
            // The current text prefills the input only when it is all digits. "∞" becomes an empty
            // field.
            String c = ((TextView) clicked).getText().toString();
            if (!TextUtils.isDigitsOnly(c))
                c = "";
            // The title gets '!' appended and the hint gets "..." appended. The callback receives
            // whatever the user enters.
            InputDialog inputDialog = InputDialog.newInputDialog(activity, activity.getString(StringResIds.max_count_title)+'!', null, c, (activity.getString(StringResIds.max_count_hint))+"...", new CompletionCallback<String>() {

                // Empty input shows "∞" and a long "no limit" toast. The input is then parsed with
                // IconUtils.parseInt and validated under the same action keys that the stepper
                // buttons use.
                void applyInput(String input) {
                    if (TextUtils.isEmpty(input)) {
                        ((TextView) clicked).setText("∞");
                        Toast.makeText(activity, activity.getString(StringResIds.no_limit)+" !", Toast.LENGTH_LONG).show();
                    } else {
                        ((TextView) clicked).setText(input);

                    }
                    ((TextView) clicked).setText(!TextUtils.isEmpty(input) ? input: "∞");
                    int v = IconUtils.parseInt(input);
                    if(clicked == maxPropositionText)
                    {
                        if(validateChange("proposal_max_answer", v))
                            qcm.setMaxPropositionPerExercise(v);
                    }
                    else
                    {
                        if(validateChange("proposal_max_true_answer", v))
                            qcm.setMaxTruePropositionPerExercise(v);
                    }


                }

                @Override
                public void onComplete(String input) {
                    applyInput(input);
                }
            });
            // Set after the dialog is created, this restricts entry to a numeric keyboard.
            inputDialog.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
    }
    /**
     * Sizes the window to fill the screen, binds every view, and registers this dialog as the
     * click listener. Each toggle gets a listener that validates the change before applying it.
     */
    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutResIds.dialog_proposal_settings);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        caseSensitiveToggle= findViewById(IdResIds.case_sensitive_toggle);
        randomizationToggle= findViewById(IdResIds.randomization_toggle);
        smartInputToggle= findViewById(IdResIds.smart_input_toggle);

        caseSensitiveLabel= findViewById(IdResIds.case_sensitive_label);
        randomizationLabel= findViewById(IdResIds.randomization_label);
        smartInputLabel = findViewById(IdResIds.smart_input_label);
        maxPropositionLabel = findViewById(IdResIds.max_propositions_label);
        maxTruePropositionLabel = findViewById(IdResIds.max_true_propositions_label);
        maxPropositionText = findViewById(IdResIds.max_propositions_text);
        maxTruePropositionText = findViewById(IdResIds.max_true_propositions_text);
        typeInfoText = findViewById(IdResIds.type_info_text);

        caseSensitiveRow=findViewById(IdResIds.case_sensitive_row);
        randomizationRow=findViewById(IdResIds.randomization_row);
        randomizationOnRow=findViewById(IdResIds.randomization_on_row);
        smartInputRow=findViewById(IdResIds.smart_input_row);
        maxPropositionRow=findViewById(IdResIds.max_propositions_row);
        maxTruePropositionRow=findViewById(IdResIds.max_true_propositions_row);
        maxPropositionIncrement=findViewById(IdResIds.max_propositions_increment);
        maxPropositionDecrement=findViewById(IdResIds.max_propositions_decrement);
        maxTruePropositionIncrement=findViewById(IdResIds.max_true_propositions_increment);
        maxTruePropositionDecrement=findViewById(IdResIds.max_true_propositions_decrement);
        typeInfoRow = findViewById(IdResIds.type_info_row);

        caseSensitiveRow.setOnClickListener(this);
        smartInputRow.setOnClickListener(this);
        randomizationRow.setOnClickListener(this);

        maxPropositionRow.setOnClickListener(this);
        maxTruePropositionRow.setOnClickListener(this);
        maxPropositionIncrement.setOnClickListener(this);
        maxPropositionDecrement.setOnClickListener(this);
        maxTruePropositionIncrement.setOnClickListener(this);
        maxTruePropositionDecrement.setOnClickListener(this);
        maxTruePropositionText.setOnClickListener(this);
        maxPropositionText.setOnClickListener(this);


        caseSensitiveToggle.setOnToggleChanged(new TriStateToggleButton.OnToggleChanged() {
            @Override
            public void onToggle(TriStateToggleButton.ToggleStatus toggleStatus, boolean booleanToggleStatus, int toggleIntValue) {
                // A mid state counts as off, as with isToggleOn.
                boolean caseSensitive = isToggleOn(toggleStatus);
                // On a veto, isChecked redraws the toggle from the Qcm, which puts it back to its
                // stored state.
                if(validateChange("proposal_case_sensitiveness", caseSensitive))
                    onCaseSensitiveToggled(caseSensitive);
                else
                    isChecked();

            }
        });
        randomizationToggle.setOnToggleChanged(new TriStateToggleButton.OnToggleChanged() {
            @Override
            public void onToggle(TriStateToggleButton.ToggleStatus toggleStatus, boolean booleanToggleStatus, int toggleIntValue) {
                // Randomization has no conflict logic. isChecked runs after every toggle, so a
                // vetoed type reverts on screen.
                String type = toRandomizationType(toggleStatus);
                if(validateChange("proposal_randomization_type", type))
                    qcm.setPropositionRandomizationType(type);
                isChecked();
            }
        });
        smartInputToggle.setOnToggleChanged(new TriStateToggleButton.OnToggleChanged() {
            @Override
            public void onToggle(TriStateToggleButton.ToggleStatus toggleStatus, boolean booleanToggleStatus, int toggleIntValue) {
                // Mid becomes null, which onSmartInputToggled turns into removing the extras key.
                Boolean smartInput = toNullableBoolean(toggleStatus);
                if(validateChange("proposal_input_help", smartInput))
                    onSmartInputToggled(smartInput);
                else
                    isChecked();

            }
        });
        // The flag is set only after every view and listener is in place. Views are drawn here
        // only if setQcm has already run; otherwise the first later isChecked call draws them.
        initialized = true;
        if (qcm != null)
            isChecked();

    }
    /**
     * Clearing here means validators must be added again each time the dialog is attached.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        validators.clear();
    }
    /**
     * Only defers to the superclass; no state is refreshed on start.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }
}
