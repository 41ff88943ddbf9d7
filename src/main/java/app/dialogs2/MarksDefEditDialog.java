/*
 * Shows a form for creating or editing a scoring policy and saves the result to the given store.
 * newInstance fills in the dialog settings and shows the dialog. onBindView looks up the views,
 * prefills them from the stored policy, and wires the step buttons, toggles, help icons and text
 * watchers. Each of those calls updatePreview, which refreshes the toggle labels and the summary
 * line. onPostLayout counts layout passes in updateCount, and updatePreview uses that count to
 * choose between the stored policy and the form. The positive and negative buttons run validate
 * first, so only a valid form reaches onButtonClicked, which builds the policy with
 * readDefinition, stores it and reports it.
 */
package app.dialogs2;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.quasatro.core.entities.RatingPolicyDefinition;
import com.quasatro.core.utils.SimpleRatingPolicy;

import it.beppi.tristatetogglebutton_library.TriStateToggleButton;

import java.util.Objects;

import app.events.Analytics;
import app.dialog.CommonDialog;
import app.promise.CompletionCallback;
import app.promise.ItemStore;
import app.qcm.util.MediaUtils;
import app.res.DrawableResIds;
import app.res.IdResIds;
import app.res.LayoutResIds;
import app.res.StringResIds;
import storage.PolicySerializer;
import utils.IconUtils;
import utils.StringUtils;
import app.utils.ViewUtils;

public class MarksDefEditDialog extends CommonDialog {
    /**
     * When true, the secondary button is offered even when creating a policy; without it, and
     * without a stored policy, newInstance sets no negative button text.
     */
    private boolean allowEmptyPolicy;
    ItemStore policyRepository;
    /**
     * The policy being edited, or null when creating. It selects the button labels and the
     * analytics event name, decides whether an old store entry may be removed, and supplies the
     * first preview.
     */
    RatingPolicyDefinition policyDefinition;
    EditText noAnswerMarksInput, deductMarksInput, addMarksInput;
    CompletionCallback completionCallback;
    TriStateToggleButton cancelOnFailureToggle, partialSuccessToggle, negativeScoreToggle;
    View titleHelp, partialSuccessHelp, successHelp, negativeScoreHelp, noAnswerHelp, deductHelp;
    View deductDecrement, deductIncrement, noAnswerIncrement, noAnswerDecrement, addMarksIncrement, addMarksDecrement;
    private TextWatcher textWatcher;
    /**
     * Number of layout passes seen by onPostLayout. While it is 0, an edited policy is previewed
     * from its stored copy and a new one leaves the message text alone.
     */
    private int updateCount = 0;
    /**
     * Optional listener that receives the pressed button code as well as the saved definition.
     */
    ResultListener2 resultListener;
    TextView cancelOnFailureLabel, partialSuccessLabel, deductLabel, noAnswerLabel, titleLabel, negativeScoreLabel;

    /**
     * Configures and shows the dialog at once, then returns it so setResultListener can still be
     * called. The buttons follow the mode. Editing gets an update label, a secondary button and a
     * neutral edit button. Creating gets a create label and a neutral cancel button, plus a
     * secondary button only if allowEmptyPolicy is set.
     */
    public static MarksDefEditDialog newInstance(FragmentActivity fm, ItemStore policyRepository,
                                                 RatingPolicyDefinition policyDefinition,
                                                 boolean allowEmptyPolicy,
                                                 CompletionCallback completionCallback) {
        MarksDefEditDialog dialog = new MarksDefEditDialog();

        dialog.setTitle(fm.getString(StringResIds.marksDefEditTitle));
        dialog.setMessage(fm.getString(StringResIds.marksDefEditMessage));
        dialog.setInputHint(fm.getString(StringResIds.marksDefTitleHint));
        dialog.setContentLayout(LayoutResIds.dialogMarksDefEdit);

        // These are assigned before show so they are in place when the views are bound and
        // prefilled.
        dialog.policyDefinition = policyDefinition;
        dialog.policyRepository = policyRepository;
        dialog.completionCallback = completionCallback;
        dialog.allowEmptyPolicy = allowEmptyPolicy;

        dialog.setIcon(DrawableResIds.iconMarksDef);
        // The text input holds the policy title, which readDefinition reads back through
        // getInputText.
        dialog.setInputEnabled(true);
        dialog.setPositiveButtonText(fm.getString(policyDefinition != null ? StringResIds.actionUpdate : StringResIds.actionCreate));
        if (policyDefinition != null || allowEmptyPolicy) {
            dialog.setNegativeButtonText(fm.getString(StringResIds.actionSecondary));
        }
        dialog.setNeutralButtonText(fm.getString(policyDefinition != null ? StringResIds.actionNeutralEdit : StringResIds.actionCancel));

        dialog.setAutoFocus(false);
        dialog.setShowKeyboard(false);
        dialog.setLockOrientation(true);
        dialog.show(fm.getSupportFragmentManager(), "MarksDefEditDialog");

        return dialog;
    }

    /**
     * Rebuilds a policy from either the stored copy or the form and writes its state into the
     * three toggle labels and the message line. Each label is the fixed caption, a newline and a
     * yes/no phrase, so the caption stays on its first line. Does nothing once the dialog has no
     * activity.
     */
    private void updatePreview() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Before the first layout pass the form is still empty, so the stored policy is shown instead.
            RatingPolicyDefinition definition = (updateCount == 0 && policyDefinition != null) ? policyDefinition : readDefinition();
            SimpleRatingPolicy ratingPolicy = new SimpleRatingPolicy(definition);
            // Summary text for the whole policy, written to the message view below.
            String message = MediaUtils.getRatingLabel(activity, ratingPolicy);
            if (ratingPolicy.isAllowNegativeFinalScore()) {
                negativeScoreLabel.setText(getString(StringResIds.negativeFinalScoreLabel) + "\n" + getString(StringResIds.negativeFinalScoreAllowed));
            } else {
                negativeScoreLabel.setText(getString(StringResIds.negativeFinalScoreLabel) + "\n" + getString(StringResIds.negativeFinalScoreNotAllowed));
            }

            if (ratingPolicy.isAllowPartialSuccess()) {
                partialSuccessLabel.setText(getString(StringResIds.partialSuccessLabel) + "\n" + getString(StringResIds.partialSuccessAllowed));
            } else {
                partialSuccessLabel.setText(getString(StringResIds.partialSuccessLabel) + "\n" + getString(StringResIds.partialSuccessNotAllowed));
            }

            if (ratingPolicy.shouldCancelMarksOnFailure()) {
                cancelOnFailureLabel.setText(getString(StringResIds.cancelMarksOnFailureLabel) + "\n" + getString(StringResIds.cancelMarksOnFailureYes));
            } else {
                cancelOnFailureLabel.setText(getString(StringResIds.cancelMarksOnFailureLabel) + "\n" + getString(StringResIds.cancelMarksOnFailureNo));
            }

            // When creating, the first call leaves the prompt set in newInstance in place. After
            // the first layout pass, or at once when editing, the summary replaces it.
            if (updateCount > 0 || this.policyDefinition != null)
                getMessageView().setText(message);
        }
    }

    /**
     * Makes a numeric field refresh the preview on every edit and whenever it loses focus, and
     * selects a zero value when it gains focus so typing replaces it.
     */
    private void bindInputField(EditText field) {
        field.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    if (IconUtils.toDouble(field.getText()) == 0d) {
                        view.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                field.selectAll();
                            }
                        }, 200);
                    }
                } else {
                    updatePreview();
                }
            }
        });

        if (textWatcher != null)
            field.removeTextChangedListener(textWatcher);

        field.addTextChangedListener(this.textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every change, including setText from the step buttons and from the
                // prefill in onBindView. During the prefill updateCount is still 0, so the preview
                // keeps showing the stored policy.
                updatePreview();
            }
        });

    }

    /**
     * Checks the form as readDefinition would save it, sets an error on each failing field, and
     * focuses the first failing one in the order title, marks per success, no-answer marks,
     * negative score. Every check runs even after one fails, so all errors show at once. Returns
     * true only when all checks pass.
     */
    private boolean validate() {
        SimpleRatingPolicy definition = currentPolicy();
        boolean valid = true;

        if (StringUtils.isEmpty(definition.getTitle())) {
            getInputView().setError(getString(StringResIds.errorTitleRequired));
            getInputView().requestFocus();
            valid = false;
        }

        // Zero is rejected as well as negative values.
        if (definition.getMarksToAddPerSuccess() <= 0) {
            addMarksInput.setError(getString(StringResIds.errorMarksPerSuccess));
            if (valid)
                addMarksInput.requestFocus();
            valid = false;
        }

        // A nonzero no-answer mark must lie between minus the deduction and the per-success mark.
        // Example: deduction 2 and per success 3 accept -2 through 3, so -3 fails and the message
        // ends with that range in brackets.
        if (definition.getMarksToApplyOnEmptyAnswer() != 0 && (
                definition.getMarksToApplyOnEmptyAnswer() < -definition.getMarksToDeducePerFailure() ||
                        definition.getMarksToApplyOnEmptyAnswer() > definition.getMarksToAddPerSuccess())) {
            String error = getString(StringResIds.noAnswerMarksNote) + " " + getString(StringResIds.noAnswerMarksRange);
            // The note's trailing period is dropped so the bracketed range can follow and end the
            // sentence instead.
            if (error.endsWith("."))
                error = error.substring(0, error.length() - 1);
            error += " [";
            // The minus sign is written only for a positive deduction, so a zero deduction shows a
            // lower bound of 0 without a sign.
            if (definition.getMarksToDeducePerFailure() > 0)
                error += "-";

            error += definition.getMarksToDeducePerFailure() + ", " + definition.getMarksToAddPerSuccess() + "].";
            noAnswerMarksInput.setError(error);
            if (valid)
                noAnswerMarksInput.requestFocus();
            valid = false;
        }

        // A negative total cannot be reached when a failure deducts nothing and a blank answer
        // takes nothing away, so allowing it is reported as an error. Example: deduction 0 with
        // no-answer 0 fails, but deduction 0 with no-answer -1 passes.
        if (definition.isAllowNegativeFinalScore() && definition.getMarksToDeducePerFailure() <= 0 && definition.getMarksToApplyOnEmptyAnswer() >= 0) {
            negativeScoreLabel.setError(getString(StringResIds.errorNegativeScoreUnreachable));

            // The label has to accept focus for its error popup to show. The negative-score toggle
            // listener resets its clickability when it clears the error.
            negativeScoreLabel.setFocusable(true);
            negativeScoreLabel.setFocusableInTouchMode(true);
            negativeScoreLabel.setClickable(true);

            if (valid)
                negativeScoreLabel.requestFocus();

            valid = false;
        } else {
            // Clears an error left from an earlier attempt once the combination is acceptable.
            negativeScoreLabel.setError(null);
        }

        return valid;
    }

    /**
     * Builds a definition from the current widget state without any checks, so the result may hold
     * values validate would reject. updatePreview relies on this to preview half-finished input.
     */
    private RatingPolicyDefinition readDefinition() {
        double deduct = IconUtils.toDouble(deductMarksInput.getText());
        double noAnswer = IconUtils.toDouble(noAnswerMarksInput.getText());

        // The partial-success toggle is inverted: off means partial success is allowed, which
        // matches how onBindView sets it.
        boolean allowPartialSuccess = partialSuccessToggle.getToggleStatus() == TriStateToggleButton.ToggleStatus.off;
        // Without partial success, cancelling marks on failure is forced on whatever its toggle
        // shows; with partial success, the toggle decides.
        boolean cancelOnFailure = !allowPartialSuccess ||
                cancelOnFailureToggle.getToggleStatus() == TriStateToggleButton.ToggleStatus.on;
        boolean allowNegativeScore = negativeScoreToggle.getToggleStatus() == TriStateToggleButton.ToggleStatus.on;

        // Resetting marks on success is always the opposite of allowing partial success.
        SimpleRatingPolicy.DefinitionBuilder builder = new SimpleRatingPolicy.DefinitionBuilder()
                .setAllowPartialSuccess(allowPartialSuccess)
                .setResetMarksOnSuccess(!allowPartialSuccess)
                .setAllowNegativeFinalScore(allowNegativeScore)
                .setCancelMarksOnFailure(cancelOnFailure)
                .setMarksOnNoAnswer(noAnswer)
                .setMarksToAddPerSuccess(IconUtils.toDouble(addMarksInput.getText()))
                .setMarksToDeducePerfailure(deduct)
                .setTitle(getInputText())
                .setDescription(getMessageString());

        return builder.build();
    }

    /**
     * Wraps the form's definition in a SimpleRatingPolicy so validate can use its getters.
     */
    private SimpleRatingPolicy currentPolicy() {
        RatingPolicyDefinition definition = readDefinition();
        return new SimpleRatingPolicy(definition);
    }

    /**
     * Toggles a help popup for the tapped help icon by setting the help text as the error on the
     * matching label. The first tap shows it with a help drawable and focuses the label; a second
     * tap, while the error is still set, clears it. partialSuccessHelp explains cancel-on-failure
     * and successHelp explains partial success. Any other view does nothing.
     */
    private void showFieldError(View field) {
        View focusView = null;
        String error = null;
        if (field == partialSuccessHelp) {
            focusView = cancelOnFailureLabel;
            error = getString(StringResIds.helpCancelMarksOnFailure);
        } else if (field == successHelp) {
            focusView = partialSuccessLabel;
            error = getString(StringResIds.helpPartialSuccess);
        } else if (field == negativeScoreHelp) {
            focusView = negativeScoreLabel;
            error = getString(StringResIds.helpNegativeFinalScore);
        } else if (field == noAnswerHelp) {
            focusView = noAnswerLabel;
            error = getString(StringResIds.helpNoAnswerMarks);
        } else if (field == deductHelp) {
            focusView = deductLabel;
            // The deduction help also carries the no-answer note, because validate bounds the
            // no-answer range by the deduction.
            error = getString(StringResIds.helpDeductMarks) + " " + getString(StringResIds.noAnswerMarksNote);
        } else if (field == titleHelp) {
            focusView = titleLabel;
            error = getString(StringResIds.helpTitle);
        }

        if (focusView != null) {
            // A label that already shows an error, including the negative-score validation error,
            // is cleared instead of getting help text.
            if ((((TextView) focusView).getError() == null) && error != null) {
                Drawable drawable = getContext().getResources().getDrawable(DrawableResIds.iconHelp);
                // TextView.setError with a custom drawable needs the bounds already set, or the
                // icon is not drawn.
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                ((TextView) focusView).setError(error, drawable);
                ((TextView) focusView).requestFocus();
            } else {
                ((TextView) focusView).setError(null);
            }
        }
    }

    /**
     * Must be set before a button is clicked to receive that result; a null listener is skipped.
     */
    public void setResultListener(ResultListener2 resultListener) {
        this.resultListener = resultListener;
    }

    /**
     * Receives the pressed button code, positive or negative, and the saved definition.
     */
    public interface ResultListener2 {
        void onResult(int which, RatingPolicyDefinition definition);
    }

    /**
     * Only the positive and negative buttons save; the neutral button does nothing here. Nothing
     * is read or saved when neither a completion callback nor a result listener is set.
     */
    @Override
    protected void onButtonClicked(DialogInterface d, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE || which == DialogInterface.BUTTON_NEGATIVE) {
            if (this.completionCallback != null || resultListener != null) {
                RatingPolicyDefinition definition = readDefinition();

                // The analytics dispatch gates the save: when it returns false, nothing is
                // removed, saved or reported. The event name tells an update from a create, and
                // the dispatch gets both the new and the old definition.
                if (Analytics.getInstance().dispatch(policyDefinition != null ?
                        "scoring_policy_on_updated" :
                        "scoring_policy_on_created", definition, policyDefinition, this)) {
                    if (policyDefinition != null) {
                        try {
                            // The store must also be a PolicySerializer. If the cast or a key
                            // lookup throws, the error is printed and the save below still
                            // happens, leaving any old entry in place.
                            PolicySerializer serializer = (PolicySerializer) policyRepository;
                            String previousKey = (String) serializer.getKey(policyDefinition);
                            // The key changed: drop the entry stored under the previous one.
                            if (!Objects.equals(previousKey, (String) serializer.getKey(definition))) {
                                policyRepository.remove(previousKey);
                            }
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }

                    // Saves for both create and edit; the completion callback runs before the
                    // result listener.
                    policyRepository.save(definition);
                    if (this.completionCallback != null) {
                        this.completionCallback.onComplete(definition);
                    }

                    if (this.resultListener != null) {
                        this.resultListener.onResult(which, definition);
                    }
                }
            }
        }
    }

    /**
     * All views are looked up before any listener is attached, because the prefill setText calls
     * further down already fire the watchers, and those call updatePreview, which touches the
     * labels and toggles.
     */
    @Override
    protected void onBindView(View view) {
        titleHelp = view.findViewById(IdResIds.titleHelp);
        partialSuccessHelp = view.findViewById(IdResIds.partialSuccessHelp);
        successHelp = view.findViewById(IdResIds.successHelp);
        negativeScoreHelp = view.findViewById(IdResIds.negativeScoreHelp);
        noAnswerHelp = view.findViewById(IdResIds.noAnswerHelp);
        deductHelp = view.findViewById(IdResIds.deductHelp);
        noAnswerDecrement = view.findViewById(IdResIds.noAnswerDecrement);
        noAnswerIncrement = view.findViewById(IdResIds.noAnswerIncrement);
        deductDecrement = view.findViewById(IdResIds.deductDecrement);
        deductIncrement = view.findViewById(IdResIds.deductIncrement);
        addMarksDecrement = view.findViewById(IdResIds.addMarksDecrement);
        addMarksIncrement = view.findViewById(IdResIds.addMarksIncrement);


        cancelOnFailureLabel = view.findViewById(IdResIds.cancelOnFailureLabel);
        partialSuccessLabel = view.findViewById(IdResIds.partialSuccessLabel);
        deductLabel = view.findViewById(IdResIds.deductLabel);
        noAnswerLabel = view.findViewById(IdResIds.noAnswerLabel);
        titleLabel = view.findViewById(IdResIds.titleLabel);
        negativeScoreLabel = view.findViewById(IdResIds.negativeScoreLabel);

        noAnswerMarksInput = view.findViewById(IdResIds.noAnswerMarksInput);
        deductMarksInput = view.findViewById(IdResIds.deductMarksInput);
        addMarksInput = view.findViewById(IdResIds.addMarksInput);

        cancelOnFailureToggle = view.findViewById(IdResIds.cancelOnFailureToggle);
        partialSuccessToggle = view.findViewById(IdResIds.partialSuccessToggle);
        negativeScoreToggle = view.findViewById(IdResIds.negativeScoreToggle);

        bindInputField(noAnswerMarksInput);
        bindInputField(deductMarksInput);
        bindInputField(addMarksInput);

        // One listener serves all six step buttons and branches on the view id. Each step changes
        // the value by 1 and writes it back with String.valueOf. No-answer marks may go negative,
        // while deduction and per-success marks stop at 0 and vibrate instead. Example:
        // per-success 1.0 steps to 0.0, and the next decrement only vibrates.
        View.OnClickListener incrementClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == IdResIds.noAnswerDecrement) {
                    // Clearing the error first drops any validation message about the old value.
                    noAnswerMarksInput.setError(null);
                    noAnswerMarksInput.setText(String.valueOf(IconUtils.toDouble(noAnswerMarksInput.getText()) - 1));
                } else if (v.getId() == IdResIds.noAnswerIncrement) {
                    noAnswerMarksInput.setError(null);
                    noAnswerMarksInput.setText(String.valueOf(IconUtils.toDouble(noAnswerMarksInput.getText()) + 1));
                } else if (v.getId() == IdResIds.deductDecrement) {
                    double value = IconUtils.toDouble(deductMarksInput.getText());
                    if (value > 0) {
                        deductMarksInput.setError(null);
                        deductMarksInput.setText(String.valueOf(value - 1));
                    } else {
                        ViewUtils.vibrate(getActivity(), 40);
                    }
                } else if (v.getId() == IdResIds.deductIncrement) {
                    deductMarksInput.setError(null);
                    deductMarksInput.setText(String.valueOf(IconUtils.toDouble(deductMarksInput.getText()) + 1));
                } else if (v.getId() == IdResIds.addMarksIncrement) {
                    addMarksInput.setError(null);
                    addMarksInput.setText(String.valueOf(IconUtils.toDouble(addMarksInput.getText()) + 1));
                } else if (v.getId() == IdResIds.addMarksDecrement) {
                    double value = IconUtils.toDouble(addMarksInput.getText());
                    if (value > 0) {
                        addMarksInput.setError(null);
                        addMarksInput.setText(String.valueOf(value - 1));
                    } else {
                        ViewUtils.vibrate(getActivity(), 40);
                    }
                }

                // The watcher has already refreshed after setText; this call also covers the
                // vibrate case, where no text changed.
                updatePreview();
            }
        };

        noAnswerDecrement.setOnClickListener(incrementClickListener);
        noAnswerIncrement.setOnClickListener(incrementClickListener);
        deductDecrement.setOnClickListener(incrementClickListener);
        deductIncrement.setOnClickListener(incrementClickListener);
        addMarksIncrement.setOnClickListener(incrementClickListener);
        addMarksDecrement.setOnClickListener(incrementClickListener);

        final View.OnClickListener helpClickListener = this::showFieldError;
        // Hides a label's error or help popup as soon as the label loses focus.
        View.OnFocusChangeListener focusListener = (v, hasFocus) -> {
            if (!hasFocus && ((TextView) v).getError() != null) {
                ((TextView) v).setError(null);
            }
        };

        cancelOnFailureLabel.setOnFocusChangeListener(focusListener);
        partialSuccessLabel.setOnFocusChangeListener(focusListener);
        deductLabel.setOnFocusChangeListener(focusListener);
        noAnswerLabel.setOnFocusChangeListener(focusListener);
        titleLabel.setOnFocusChangeListener(focusListener);
        negativeScoreLabel.setOnFocusChangeListener(focusListener);


        // Labels must take focus, in touch mode too, because showFieldError and validate show
        // their popups by setting an error and requesting focus.
        cancelOnFailureLabel.setFocusable(true);
        partialSuccessLabel.setFocusable(true);
        deductLabel.setFocusable(true);
        noAnswerLabel.setFocusable(true);
        titleLabel.setFocusable(true);
        negativeScoreLabel.setFocusable(true);

        cancelOnFailureLabel.setFocusableInTouchMode(true);
        partialSuccessLabel.setFocusableInTouchMode(true);
        deductLabel.setFocusableInTouchMode(true);
        noAnswerLabel.setFocusableInTouchMode(true);
        titleLabel.setFocusableInTouchMode(true);
        negativeScoreLabel.setFocusableInTouchMode(true);

        titleHelp.setOnClickListener(helpClickListener);
        partialSuccessHelp.setOnClickListener(helpClickListener);
        successHelp.setOnClickListener(helpClickListener);
        negativeScoreHelp.setOnClickListener(helpClickListener);
        noAnswerHelp.setOnClickListener(helpClickListener);
        deductHelp.setOnClickListener(helpClickListener);


        // Prefills the form from the stored policy. The partial-success toggle is set off when
        // partial success is allowed, which is the inversion readDefinition expects.
        if (policyDefinition != null) {
            SimpleRatingPolicy policy = new SimpleRatingPolicy(policyDefinition);
            addMarksInput.setText(String.valueOf(policy.getMarksToAddPerSuccess()));
            deductMarksInput.setText(String.valueOf(policy.getMarksToDeducePerFailure()));
            noAnswerMarksInput.setText(String.valueOf(policy.getMarksToApplyOnEmptyAnswer()));

            negativeScoreToggle.setToggleStatus(policy.isAllowNegativeFinalScore() ? TriStateToggleButton.ToggleStatus.on : TriStateToggleButton.ToggleStatus.off);
            partialSuccessToggle.setToggleStatus(policy.isAllowPartialSuccess() ? TriStateToggleButton.ToggleStatus.off : TriStateToggleButton.ToggleStatus.on);
            cancelOnFailureToggle.setToggleStatus(policy.shouldCancelMarksOnFailure() ? TriStateToggleButton.ToggleStatus.on : TriStateToggleButton.ToggleStatus.off);

            // The cancel-on-failure help is visible only while partial success is allowed, the
            // only case in which that toggle has any effect.
            partialSuccessHelp.setVisibility(policy.isAllowPartialSuccess() ? View.VISIBLE : View.GONE);

            getInputView().setText(policy.getTitle());
        }

        // Toggle listeners are added only after the prefill, so the prefill cannot run this
        // handler and switch cancelOnFailureToggle off.
        partialSuccessToggle.setOnToggleChanged(new TriStateToggleButton.OnToggleChanged() {
            @Override
            public void onToggle(TriStateToggleButton.ToggleStatus toggleStatus, boolean booleanToggleStatus, int toggleIntValue) {
                // Any change to partial success resets cancel-on-failure to off. A true status
                // means partial success is not allowed, so its help icon is hidden.
                cancelOnFailureToggle.toggleOff();
                partialSuccessHelp.setVisibility(booleanToggleStatus ? View.GONE : View.VISIBLE);
                updatePreview();
            }
        });

        cancelOnFailureToggle.setOnToggleChanged(new TriStateToggleButton.OnToggleChanged() {
            @Override
            public void onToggle(TriStateToggleButton.ToggleStatus toggleStatus, boolean booleanToggleStatus, int toggleIntValue) {
                updatePreview();
            }
        });

        negativeScoreToggle.setOnToggleChanged(new TriStateToggleButton.OnToggleChanged() {
            @Override
            public void onToggle(TriStateToggleButton.ToggleStatus toggleStatus, boolean booleanToggleStatus, int toggleIntValue) {
                // Clearing the error also undoes the clickability set in validate; the label stays
                // focusable so its help popup can still be shown.
                if (negativeScoreLabel.getError() != null) {
                    negativeScoreLabel.setError(null);

                    negativeScoreLabel.setFocusable(true);
                    negativeScoreLabel.setFocusableInTouchMode(true);
                    negativeScoreLabel.setClickable(false);
                }

                updatePreview();
            }
        });

        // The button clicks are replaced so that validation runs first. An invalid form vibrates
        // and leaves the dialog open; a valid one is passed to onClick with the matching button
        // code and then dismissed.
        final Button positiveButton = getButton(DialogInterface.BUTTON_POSITIVE);
        final View negativeButton = getButton(DialogInterface.BUTTON_NEGATIVE);
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validate()) {
                    // Any view other than the positive button is treated as the negative one.
                    MarksDefEditDialog.this.onClick(getDialog(), v == positiveButton ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
                    MarksDefEditDialog.this.dismiss();
                } else {
                    ViewUtils.vibrate(getActivity(), 40);
                }
            }
        };

        positiveButton.setOnClickListener(onClickListener);
        negativeButton.setOnClickListener(onClickListener);
    }

    /**
     * The preview runs before updateCount is incremented. On the first pass it therefore previews
     * the stored policy when editing and leaves the message untouched when creating; later passes
     * read the form.
     */
    @Override
    protected void onPostLayout(View view) {
        super.onPostLayout(view);
        updatePreview();
        ++updateCount;
    }
}
