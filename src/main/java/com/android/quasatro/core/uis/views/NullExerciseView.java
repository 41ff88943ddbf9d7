/*
 * Implements ExerciseView and TextSizeTarget with methods that do nothing, so it can stand where
 * an exercise view is required but no exercise is shown. Every setter ignores its argument, and no
 * state is kept.
 */
package com.android.quasatro.core.uis.views;

import android.content.Context;
import android.widget.LinearLayout;

import app.promise.ExerciseStateListener;
import app.promise.ExerciseView;
import app.promise.TextSizeTarget;
import com.quasatro.core.entities.Exercise;

public class NullExerciseView  extends LinearLayout implements ExerciseView, TextSizeTarget {

    public NullExerciseView(Context context) {
        super(context);
    }

    @Override
    public void clearAnswers() {

    }

    @Override
    public SheetRating getRatingView() {
        // Callers receive null instead of a rating, so they must check for null before using it.
        return null;
    }

    @Override
    public void reset() {

    }

    @Override
    public void setDisplayGoodAnswerOnCorrection(boolean visible) {

    }

    @Override
    public void setExercise(Exercise exercise) {

    }

    @Override
    public void setExerciseStateChangeListener(ExerciseStateListener stateListener) {

    }

    @Override
    public void setInputEnable(boolean enable) {

    }

    @Override
    public void setTextSize(float size) {

    }
}
