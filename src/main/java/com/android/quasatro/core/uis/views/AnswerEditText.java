/*
 * Free-text answer field for one exercise. setExercise fills the field from the exercise's first
 * stored answer and caches the lowercased correct labels. onTextChanged checks every edit against
 * the correct propositions, stores the result in the exercise and notifies the state listener.
 * getRatingView grades the final text, colours it and can show the expected answer in the field's
 * error popup. The inputEnabled flag links these paths: grading clears it while it rewrites the
 * text, so the rewrite is not taken as a new answer.
 */
package com.android.quasatro.core.uis.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Parcelable;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;

import app.dialog.DatePickerLauncher;
import app.promise.ExerciseStateListener;
import app.promise.ExerciseView;
import app.promise.TextSizeTarget;
import app.res2.ColorRes;
import resources.Strings;
import resources.Styles;
import utils.IconUtils;
import utils.NumberUtils;
import utils.StringUtils;

import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.interfaces.Evaluator;

import java.util.ArrayList;
import java.util.List;

/**
 * L'éditeur de texte pour la saisie de la réponse à un exercice.<br/>
 * Une instance de l'exercice est associée à la vue afin de définir le contenu du champ éditable.<br/>
 * Chaque fois que l'utilisateur apporte une modification au texte, l'exercice est mis à jour et notifie le changement d'état.<br/>
 */
public class AnswerEditText extends AppCompatEditText implements ExerciseView, TextSizeTarget {

    /**
     * L'exercice associé à la vue
     */
    protected Exercise exercise;

    /**
     * Le listener pour entre les changements d'état
     */
    ExerciseStateListener stateListener;

    /**
     * Etat enrésgistré pour l'exercice en cours
     */
    ExerciseView.SheetRating lastResult;

    /**
     * Activer/Désactiver le clavier
     */
    boolean embeddedKeyboard = true;

    /**
     * Afficher le bon résultat en cas d'erreur de saisie
     */
    private boolean displayGoodAnswer = true;

    /**
     * Détecter automatiquement le type de clavier à utiliser
     */
    boolean inputTypeAutoDetect = true;

    /**
     * Appliquer la méthode trim sur le texte de l'input
     */
    private boolean allowInputTextAutoTrimming = false;

    /**
     * While false, onTextChanged ignores edits, so text set by code does not update the exercise.
     * setInputEnable also uses it to switch the keyboard type to TYPE_NULL.
     */
    boolean inputEnabled = true;

    /**
     * Shown instead of the text when an empty answer is graded. It is loaded from resources in
     * initColors and can be replaced with setNoAnswerErrorMessage.
     */
    private String noAnswerMessage;

    /**
     * Lowercased labels of the exercise's correct answers, in the same order, with an empty entry
     * for a blank label. onTextChanged uses an index into this list to pick the matching correct
     * answer.
     */
    List correctLabels = new ArrayList();
    /**
     * Colour values read from resources by initColors. The colour setters below override them.
     */
    private int failureColor;
    private int fullSuccessColor;
    private int partialSuccessColor;

    public AnswerEditText(Context context) {
        this(context, null);
    }

    public AnswerEditText(Context context, AttributeSet set) {
        this(context, set, Styles.defaultStyle);
    }

    /**
     * The other constructors both end here, so the colours and the no-answer message are loaded
     * before any grading.
     */
    public AnswerEditText(Context context, AttributeSet set, int style) {
        super(context, set, style);
        initColors();
    }

    /**
     * Picks the text shown as the expected answer. If the proposition has an evaluation type other
     * than "equals" or "label_equals", it uses the example stored in its extras under
     * "quasatro_successful_answer_example". If there is no evaluation type, or that extra is
     * missing, it uses the proposition's label.
     */
    private String getExpectedText(Qcm.Proposition correct){
        String expected = null;
        if(correct.getEvalType() != null  && (!"equals".equals(correct.getEvalType()) && !"label_equals".equals(correct.getEvalType()))) {
            expected = correct.getExtras().getString("quasatro_successful_answer_example");
        }
        if(expected == null)
            expected = correct.getLabel();
        return expected;
    }

    private void initColors() {
        Resources resources = getContext().getResources();
        failureColor = resources.getColor(ColorRes.failure);
        fullSuccessColor = resources.getColor(ColorRes.fullSuccess);
        partialSuccessColor = resources.getColor(ColorRes.partialSuccess);
        noAnswerMessage = resources.getString(Strings.noAnswerMessage);
    }

    /**
     * Needs an AppCompatActivity context for the fragment manager. With any other context it does
     * nothing.
     */
    private void showDatePicker() {
        if (!(getContext() instanceof AppCompatActivity)) {
            return;
        }

        AppCompatActivity activity = (AppCompatActivity) getContext();
        DatePickerLauncher launcher = new DatePickerLauncher();
        launcher.show(activity.getSupportFragmentManager(), new DatePickerLauncher.DateSetListener() {
            @Override
            public void onDateSelected(View view, int year, int month, int dayOfMonth) {
                // Builds a year/month/day string, with month and day padded to two digits. This is
                // the same shape onAttachedToWindow recognises as a date. setText then goes
                // through onTextChanged, so a picked date is checked like typed text.
                String date = year + "/" + IconUtils.padTwoDigits(month) + "/" + IconUtils.padTwoDigits(dayOfMonth);
                setText(date);
            }
        });
    }

    @Override
    public void clearAnswers() {
        // Leaves the text as it is and only moves focus here. reset is what empties the field.
        requestFocus();
    }

    @Override
    public ExerciseView.SheetRating getRatingView() {
        // Input handling is paused while the text below is replaced, so that does not report an
        // exercise change.
        boolean wasInputEnabled = inputEnabled;
        // Returns null, and leaves the field untouched, when there is no exercise.
        if (exercise == null)
            return null;


        // Grading uses the current field text, trimmed first when auto trimming is on.
        String s = getText().toString();
        if(allowInputTextAutoTrimming)
            s = s.trim();

        List<Qcm.Proposition> corrects = exercise.getCorrectAnswers();
        if (corrects == null || corrects.isEmpty())
            return null;

        String hexText = ("" + fullSuccessColor).replace("0x", "#");
        boolean success = false;
        String goodResponse = "";

        boolean hasMorethanOne = corrects.size() >1;
        int count = 0;
        Qcm.Proposition mostSuitable = null;

        // Each correct proposition is copied with the typed text as its label and passed to its
        // own evaluator. One accepting evaluator is enough for success. An evaluator that throws
        // counts as no match.
        for (Qcm.Proposition correct : corrects) {
            Qcm.Proposition answer = Qcm.QcmEntity.copy(correct);
            answer.setLabel(s);
            try {
                Evaluator eval = Quasatro.retrievePropositionEvaluator(correct);
                boolean ok = eval.equals(correct, answer);
                success |= ok;
            } catch (Exception e) {
                success |= false;
                e.printStackTrace();
            }

            // Expected texts are joined one per line and numbered only when there are several. Two
            // correct answers give "1- first" then "2- second"; a single one gives just its text.
            goodResponse += (TextUtils.isEmpty(goodResponse) ? "" : "\n")
                    + (hasMorethanOne ? (++count) + "- " : "") + getExpectedText(correct);

            // Only the first answer copy carrying the flag is kept.
            if( mostSuitable == null && answer.getExtras().getBoolean("quasatro_most_suitable", false) ){
                mostSuitable = correct;
            }
        }

        // An answer flagged "quasatro_most_suitable" replaces the full list with just its expected
        // text.
        if( mostSuitable != null ){
            goodResponse = getExpectedText(mostSuitable);
        }

        // On failure, the failure colour is used. If showing good answers is enabled and there is
        // an expected text, that text goes into the error popup, with a hint appended for
        // case-sensitive exercises.
        if (!success) {
            hexText = ("" + failureColor).replace("0x", "#");
            if (isDisplayGoodAnswerOnCorrection() && !TextUtils.isEmpty(goodResponse)) {
                if (exercise.isCaseSensitive())
                    goodResponse += "\n[" + getContext().getString(Strings.caseSensitiveHint) + "]";

                setError(goodResponse);
            }
        }

        // The answer is HTML-encoded so that characters such as < in it are not read as markup. An
        // empty answer is replaced by noAnswerMessage inside the same font tag.
        Spanned spanned = Html.fromHtml("<font color=\"" + hexText + "\">" + (TextUtils.isEmpty(s) ? noAnswerMessage : TextUtils.htmlEncode(s)) + "</font>", Html.FROM_HTML_MODE_COMPACT);
        inputEnabled = false;
        setText(spanned);
        // Restores the earlier flag rather than forcing true, so a field disabled through
        // setInputEnable stays disabled.
        inputEnabled = wasInputEnabled;
        requestFocus();
        // The rating is kept in lastResult until reset clears it.
        lastResult = new ExerciseView.SheetRating(exercise);
        return lastResult;
    }

    public boolean isDisplayGoodAnswerOnCorrection() {
        return this.displayGoodAnswer;
    }

    public AnswerEditText setAutoInputType(boolean auto) {
        // Only read in onAttachedToWindow, so it must be set before the view is attached to change
        // the keyboard type.
        this.inputTypeAutoDetect = auto;
        return this;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Unless there is an exercise whose first default answer has a label, neither the input
        // type nor the click listener is set.
        if (this.exercise == null)
            return;

        if (this.exercise.getDefaultAnswers() == null || this.exercise.getDefaultAnswers().isEmpty())
            return;

        Qcm.Proposition first = this.exercise.getDefaultAnswers().get(0);
        if (first == null)
            return;


        String txt = first.getLabel();
        if (txt == null)
            return;
        if (inputTypeAutoDetect) {
            int type = getInputType();

            // A numeric default label with no "e" in it (so no exponent form) selects a decimal
            // number keyboard. Otherwise the current type stays.
            type = NumberUtils.isNumeric(txt) && !txt.toLowerCase().contains("e") ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL : type;
            // A default label longer than 30 characters gives the field at least two lines.
            if (txt.length() > 30 || txt.contains("\\n"))
                setMinLines(2);

            // A label of four digits, a slash, one or two digits, a slash, and one or two digits
            // selects the date keyboard. This overrides the numeric choice above.
            boolean isDate = txt.matches("\\d{4}/\\d{1,2}/\\d{1,2}");
            if (isDate) {
                requestFocus();
                type = InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE;
            }
            setInputType(type);
        }

        // Clicks open the date picker only while the input type is exactly the date type. After
        // setInputEnable(false), or after a flag is added by setSuggestionsDisabled, clicks do
        // nothing.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getInputType() == (InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE))
                    showDatePicker();
            }
        });
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public Parcelable onSaveInstanceState() {

        return super.onSaveInstanceState();

    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);

        // Each edit is written to the exercise. Empty text stores the empty answer and sets truth
        // false at index 0. Other text is stored either as a copy of the matched correct
        // proposition carrying the typed label, or as plain text. The listener is told in both
        // cases.
        if (!inputEnabled || exercise == null)
            return;
        if (TextUtils.isEmpty(text)) {
            exercise.setAnswer(text);
            exercise.setTruth(0, false);
        }
        else {
           if(allowInputTextAutoTrimming)
               text = text.toString().trim();

            boolean success = false;
            Qcm.Proposition answer = null;
            // Stops at the first evaluator that accepts the text. If none does, answer holds the
            // copy of the last correct proposition, which is why success is checked as well.
            for (Qcm.Proposition correct : exercise.getCorrectAnswers()) {
                answer = Qcm.QcmEntity.copy(correct);
                answer.setLabel(text.toString());
                try {
                    Evaluator eval = Quasatro.retrievePropositionEvaluator(correct);
                    success = eval.equals(correct, answer);
                    if (success){
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if(success && answer != null)
                exercise.setAnswer(answer);
            else{
                exercise.setAnswer(text.toString());
            }

            // An exact case-insensitive match with a correct label overrides the evaluator result.
            // For example, correct labels [paris] and typed "Paris" give index 0, so the exercise
            // stores a copy of correct answer 0 labelled "Paris".
            int itemIndex = correctLabels.indexOf(text.toString().toLowerCase());
            if(itemIndex>=0){
                answer = Qcm.QcmEntity.copy(exercise.getCorrectAnswer(itemIndex));
                answer.setLabel(text.toString());
                exercise.setAnswer(answer);
            }
            else if (!success) {
                exercise.setAnswer(text.toString());
            }

        }


        if (stateListener != null)
            stateListener.onExerciseChanged(exercise);
    }

    @Override
    public void reset() {
        // Clearing the rating first means setText("") then records an empty answer through
        // onTextChanged, provided input is enabled.
        lastResult = null;
        setText("");
    }

    public void setAllowInputTextAutoTrimming(boolean allowInputTextAutoTrimming) {
        this.allowInputTextAutoTrimming = allowInputTextAutoTrimming;
    }

    public void setAnswerFailureColorCode(int red) {
        this.failureColor = red;
    }

    public void setAnswerFullSuccessColorCode(int green) {
        this.fullSuccessColor = green;
    }

    public void setAnswerPartialSuccessColorCode(int orange) {
        this.partialSuccessColor = orange;
    }

    @Override
    public void setDisplayGoodAnswerOnCorrection(boolean displayGoodAnswer) {
        this.displayGoodAnswer = displayGoodAnswer;
    }

    public void setEmbeddedKeyboardEnable(boolean b) {
        this.embeddedKeyboard = b;
    }

    @Override
    public void setExercise(Exercise exercise) {
        // Requires a non-null exercise, because its correct answers are read before any null
        // check.
        this.exercise = exercise;
        // Correct labels are kept lowercased for the case-insensitive lookup in onTextChanged;
        // empty labels keep their place as an empty entry.
        correctLabels.clear();
        for(Qcm.Proposition p:exercise.getCorrectAnswers()){
            if(!StringUtils.isEmpty(p.getLabel()))
                correctLabels.add(p.getLabel().toLowerCase());
            else
                correctLabels.add("");
        }
        // The field is rewritten only when the first stored answer differs from the current text.
        // Equal or both-empty values return early, so no onTextChanged round happens.
        Editable current = getText();

        if(this.exercise != null && this.exercise.getAnswers().size()>0) {
            String txt = this.exercise.getAnswers().get(0).getLabel();
            if(TextUtils.isEmpty(current) && TextUtils.isEmpty(txt))
                return;
            if(current != null && current.toString().equals(txt))
                return;
            setText(txt);
        }
    }

    @Override
    public void setExerciseStateChangeListener(ExerciseStateListener exerciseStateChangeListener) {
        this.stateListener = exerciseStateChangeListener;
    }

    @Override
    public void setInputEnable(boolean enable) {
        // Disabling sets TYPE_NULL so that no keyboard appears. Enabling sets plain text only if
        // the type is still TYPE_NULL, so a detected number or date type is lost after disabling
        // and enabling again.
        this.inputEnabled = enable;
        if (!enable)
            setInputType(InputType.TYPE_NULL);
        else if (getInputType() == InputType.TYPE_NULL)
            setInputType(InputType.TYPE_CLASS_TEXT);
    }

    public void setNoAnswerErrorMessage(String msg) {
        this.noAnswerMessage = msg;
    }

    /**
     * On, the keyboard offers no word suggestions for the answer.
     */
    public void setSuggestionsDisabled(boolean disabled) {
        int type = getInputType();
        // Toggles only the no-suggestions bit and keeps the rest of the current type.
        setInputType(disabled ? type | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS : type & ~InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    }
}
