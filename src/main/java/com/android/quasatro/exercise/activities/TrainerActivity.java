/*
 * Runs a quiz in training mode with feedback on, using the trainer_quiz layout. Loading an
 * exercise, switching exercises and a mastery score change all reset the same controls: the action
 * button gets the trainer label, and the secondary action view and control panel are hidden. When
 * the running exercise changes, the exercise being left is rated under the test's rating policy
 * before the new one is recorded and the superclass handles the switch.
 */
package com.android.quasatro.exercise.activities;

import android.os.Bundle;
import android.view.View;

import com.android.qmaker.exercise.activities.ExerciseActivity;
import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.Test;
import com.quasatro.quizzer.core.R;
import com.quasatro.core.interfaces.RatingPolicy;
import com.quasatro.core.io.QPackage;

public class TrainerActivity extends QuizActivity{
    /**
     * Exercise last loaded or switched to; onRunningExerciseChanged compares it by reference with
     * the incoming exercise to detect a real switch.
     */
    Exercise currentExercise;

    @Override
    protected void onPrepareQuiz() {
        super.onPrepareQuiz();

    }

    @Override
    protected ExerciseActivity.Model buildExerciseModel(Bundle state) {
        // Sets the trainer layout, then builds the model from the saved state with training mode
        // and feedback switched on.
        setContentLayout(R.layout.trainer_quiz);

        return Builder.from(state)
                .enableTrainingMode()
                .enableFeedback()
                .build();
    }

    @Override
    public void showRunningView() {
        super.showRunningView();
        getActionButton().setVisibility(View.VISIBLE);
        getSecondaryActionView().setVisibility(View.GONE);

    }

    @Override
    protected void showIdleView() {
        // Does not call the superclass; only the action button is shown and the control panel is
        // hidden.
        getActionButton().setVisibility(View.VISIBLE);
        getControlPanel().setVisibility(View.GONE);
    }

    @Override
    public void onExerciseLoaded(Exercise exercise) {
        super.onExerciseLoaded(exercise);
        currentExercise = exercise;
        getSecondaryActionView().setVisibility(View.GONE);
        getActionButton().setText(R.string.trainer_action_label);
        getControlPanel().setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }



    @Override
    public boolean onRunningExerciseChanged(QPackage qPackage, Test test, Exercise exercise, int index) {
        RatingPolicy ratingPolicy = null;

        if(currentExercise != exercise){
            // If no exercise was recorded yet, the test's first exercise is taken as the one being
            // left, so it is the one rated.
            if(currentExercise == null){
                currentExercise = test.getExercise(0);
            }

            ratingPolicy  = test.getRatingPolicy();
            currentExercise.getRating(ratingPolicy, true).isTotal();
        }
        currentExercise = exercise;

        boolean b = super.onRunningExerciseChanged(qPackage, test, exercise, index);

        getSecondaryActionView().setVisibility(View.GONE);
        getActionButton().setText(R.string.trainer_action_label);
        getControlPanel().setVisibility(View.GONE);

        return b;
    }

    @Override
    protected void onMasteryScoreChanged(int newMasteryScore) {
        super.onMasteryScoreChanged(newMasteryScore);
        // The score is shown one-based: a score of 2 with 10 exercises reads "Mastering score
        // 3/10".
        masteryScoreView.setText("Mastering score "+(newMasteryScore+1)+"/"+getExerciseCount());

        getSecondaryActionView().setVisibility(View.GONE);
        getActionButton().setText(R.string.trainer_action_label);
        getControlPanel().setVisibility(View.GONE);
    }
}
