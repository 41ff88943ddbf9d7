/*
 * A RecyclerView that implements ExerciseView with empty methods. Setting an exercise, clearing,
 * resetting and the listener and display flags are all ignored, and getRatingView yields null, so
 * the view takes part in exercise flows without content or grading.
 */
package com.android.quasatro.core.uis.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

import app.promise.ExerciseStateListener;
import app.promise.ExerciseView;

import com.quasatro.core.entities.Exercise;

public class EmptyExerciseRecyclerView extends RecyclerView implements ExerciseView {
    public EmptyExerciseRecyclerView(Context context) {
        this(context, null);
    }

    public EmptyExerciseRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EmptyExerciseRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setExercise(Exercise exercise) {
    }

    @Override
    public void clearAnswers() {
    }

    @Override
    public void reset() {
    }

    @Override
    public SheetRating getRatingView() {
        // No rating is ever produced, so code that reads the result has to check for null before
        // using it.
        return null;
    }

    /**
     * Ignored, like every other setter here; the boolean changes no state.
     */
    @Override
    public void setInputEnable(boolean disabled) {

    }

    @Override
    public void setExerciseStateChangeListener(ExerciseStateListener tracker) {

    }

    @Override
    public void setDisplayGoodAnswerOnCorrection(boolean displayGoodAnswerOnCorrection) {

    }

}
