/*
 * A quiz page fragment that picks the answer view for one question, plays the question sound after
 * the page resumes, and scrolls to the question's comment when the answer is first locked.
 * Settings come from the activity and settings providers when they are set, and from defaults
 * otherwise. Choice-type questions get a proposition list. Other types use the parent's answer
 * view, with a missing-character indicator for single-proposition text input. The factory methods
 * set the page number and checkbox flag on the fields and also store them, with the layout id, in
 * the arguments bundle.
 */
package app.exercise.ui;

import android.os.Bundle;

import adapters.PropositionAdapter;
import app.cache.DateFormatter;
import app.promise.ExerciseView;
import app.res2.IntegerRes;
import utils.StringUtils;

import com.android.quasatro.core.uis.views.ExerciseInputPanel;
import com.android.quasatro.core.uis.views.QuizPropositionView;
import com.android.quasatro.exercise.activities.QuizActivity;
import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.Qcm;

public class QuizPageFragment extends ExerciseFragment {

    /**
     * This runs from a delayed post, so it checks that the fragment is still attached and resumed
     * before it touches the scroll view.
     */
    private void showCommentHint() {
        if (getActivity() != null && isResumed()) {
            // 130 == View.FOCUS_DOWN: scroll down so the comment becomes visible
            scrollView.fullScroll(130);
        }
    }

    /**
     * A player must exist and sound must be enabled. When a test manager provider is set, sound
     * also plays only while isTestRunning() holds.
     */
    private void playSoundIfEnabled(QuizActivity.QuizSettings settings) {
        if (settings.isSoundEnabled() && questionPlayer != null) {
            if( testManagerProvider == null || isTestRunning() ){
                questionPlayer.play();
            }
        }
    }

    public static QuizPageFragment newInstance(int pageNumber, boolean qrandom) {
        return newInstanceWithLayout(pageNumber, qrandom, null);
    }

    /**
     * A null layout falls back to IntegerRes.quizPageLayout. For example, newInstance(3, true)
     * stores layout_id = quizPageLayout, pageNumber = 3 and alwaysCheckBox = true.
     */
    public static QuizPageFragment newInstanceWithLayout(int pageNumber, boolean qrandom, Integer layout) {
        QuizPageFragment quizPageFragment = new QuizPageFragment();
        quizPageFragment.alwaysCheckBox = qrandom;
        quizPageFragment.pageNumber = pageNumber;
        Bundle args = new Bundle();
        args.putInt("layout_id", layout != null ? layout : IntegerRes.quizPageLayout);
        args.putInt("pageNumber", pageNumber);
        args.putBoolean("alwaysCheckBox", qrandom);
        quizPageFragment.setArguments(args);
        return quizPageFragment;
    }

    @Override
    protected QuizActivity.QuizSettings getActivityConfig() {
        // The cast expects the provider's settings to be a QuizSettings, and any other type throws
        // ClassCastException.
        return activityProvider != null ? (QuizActivity.QuizSettings) activityProvider.getSettings() : QuizActivity.QuizSettings.createDefault();
    }

    @Override
    protected QuizActivity.QuizDisplaySettings getViewConfig() {
        return settingsProvider != null ? (QuizActivity.QuizDisplaySettings) settingsProvider.getThemeStyle() : QuizActivity.QuizDisplaySettings.createDefault();
    }

    @Override
    public void lockAnswer() {
        // isCorrectionMode() is read before super.lockAnswer() runs, and the hint is scheduled
        // only if it was false then, so repeated locks do not scroll again.
        boolean lockedBeforeChange = isCorrectionMode();
        super.lockAnswer();
        if (!lockedBeforeChange) {
            Exercise exercise = getExercise();
            if (exercise != null && exercise.hasComment()) {
                // The 500 ms delay lets the locked view settle, and showCommentHint re-checks the
                // fragment state when it fires.
                postDelayedTask(this::showCommentHint, 500);
            }
        }
    }

    @Override
    protected ExerciseView createAnswerView() {
        QuizActivity.QuizSettings quizSettings = getActivityConfig();
        Exercise exercise = getExercise();
        if (exercise == null) {
            return null;
        }
        Qcm qcm = exercise.getQcm();

        if (qcm == null) {
            return null;
        }

        // A show-correction mode of 0 makes the proposition view display the good answer during
        // correction.
        boolean displayCorrectionVerdict = getQPackage().getSummary().getConfig().getShowCorrectionMode() == 0;
        // Three qcm types use the proposition list: "auto" with more than one proposition,
        // "select_all" and "select_each". For example, an "auto" question with a single
        // proposition goes to the else branch.
        boolean isUnanswered = "auto".equals(qcm.getType()) && exercise.getPropositionCount() > 1;
        boolean isMultipleChoice = "select_all".equals(qcm.getType());
        boolean isExaminable = "select_each".equals(qcm.getType());
        if (isUnanswered || isMultipleChoice || isExaminable) {

            // Smart input defaults to true here, but to alwaysCheckBox in the else branch.
            boolean smartInput = qcm.getExtras().getBoolean("quasatro_allow_smart_input", true);

            QuizPropositionView propositionRecyclerView = new QuizPropositionView(getActivity());
            propositionRecyclerView.setImageLoader(getImageLoader());
            propositionRecyclerView.setInputMode(2);
            propositionRecyclerView.setSmartInputEnable(smartInput);
            propositionRecyclerView.setDisplayGoodAnswerOnCorrection(displayCorrectionVerdict);
            propositionRecyclerView.setOnItemViewClickListener(itemViewClickListener);
            propositionRecyclerView.setDisplayCorrectionSuspenseDuration(quizSettings.getSuspenseDuration());
            propositionRecyclerView.selectProposition(PropositionAdapter.SelectorType.NONE, qcm.isTypeMultiple());

            return propositionRecyclerView;

        } else {

            ExerciseView exerciseView = super.createAnswerView();
            // The indicator applies only to an ExerciseInputPanel with exactly one proposition. It
            // is enabled when smart input is allowed, the proposition label passes
            // DateFormatter.isValid, and the eval type is "equals" or null.
            if (exerciseView instanceof ExerciseInputPanel && qcm.getPropositionCount() == 1) {
                boolean allowSmartInput = qcm.getExtras().getBoolean("quasatro_allow_smart_input", alwaysCheckBox);
                Qcm.Proposition proposition = qcm.getProposition(0);
                boolean goodAnswerExist = DateFormatter.isValid(proposition.getLabel());
                boolean equalParsing = "equals".equals(proposition.getEvalType()) || proposition.getEvalType() == null;
                ((ExerciseInputPanel) exerciseView).setMissingAnswerCharacterCountIndicatorEnable(allowSmartInput && goodAnswerExist && equalParsing);
            }

            return exerciseView;
        }
    }


    @Override
    public void onFragmentResumed() {
        super.onFragmentResumed();
        final QuizActivity.QuizSettings quizSettings = getActivityConfig();
        // Sound is scheduled only when a player exists and the sound URI is non-empty. The
        // settings are read now, and the enable flag is checked again after 1000 ms.
        if (questionPlayer != null && !StringUtils.isEmpty(getQuestion().getSoundUri())) {
            handler.postDelayed(() -> playSoundIfEnabled(quizSettings), 1000);
        }
    }
}
