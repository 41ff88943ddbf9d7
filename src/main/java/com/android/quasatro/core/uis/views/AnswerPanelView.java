/*
 * Vertical panel with an AnswerRecyclerView of answer fields above a button that adds an empty
 * field. Most ExerciseView calls are passed on to the list. The panel itself handles the button's
 * visibility and the inputEnabled flag that guards it. It also listens to the list's layout
 * changes and adds a bottom margin when the list reaches past the bottom of the screen.
 */
package com.android.quasatro.core.uis.views;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.promise.ExerciseStateListener;
import app.promise.ExerciseView;
import app.utils.ViewUtils;

import com.quasatro.core.entities.Exercise;

public class AnswerPanelView extends LinearLayout implements ExerciseView, View.OnLayoutChangeListener {
    AnswerRecyclerView answerList;
    Button appendButton;

    boolean inputEnabled = true;
    boolean vibrateEnabled = true;
    boolean correctionActive = false;
    private boolean displayGoodAnswer = true;
    /**
     * Bottom margin in pixels set by onLayoutChange. It is 120 unless setPanelBottomPadding
     * changes it.
     */
    int panelBottomPadding = 120;

    public AnswerPanelView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        setOrientation(LinearLayout.VERTICAL);

        appendButton = new Button(getContext());
        appendButton.setText("Add new response");
        answerList = new AnswerRecyclerView(getContext());
        // With nested scrolling off, the list scrolls along with its parent rather than on its
        // own.
        answerList.setNestedScrollingEnabled(false);
        // The panel listens to the list's layout so that the margin check runs each time the list
        // is laid out.
        answerList.addOnLayoutChangeListener(this);
        addView(answerList, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(appendButton, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        appendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps are ignored while input is disabled. Each added field is confirmed by a 30
                // ms vibration when vibration is on.
                if (!inputEnabled)
                    return;

                answerList.addEmptyProposition();
                vibrate();
            }
        });
        setSaveEnabled(true);
    }

    /**
     * Compares the view's bottom edge in screen coordinates with the display height. For example,
     * a top at 1500 and a height of 400 on an 1800-pixel screen gives 1900, which is over 1800, so
     * the view is not fully on screen.
     */
    private static boolean isFullyOnScreen(View view ){

        Resources resources = view.getContext().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        int screenHeight = metrics.heightPixels;
        return getScreenLocation(view).y + view.getHeight() <= screenHeight;
    }

    public static Point getScreenLocation(View view) {
        int[] location = new int[2];

        view.getLocationOnScreen(location);

        return new Point(
                location[0],
                location[1]
        );
    }

    private void vibrate() {
        if (vibrateEnabled)
            ViewUtils.vibrate(getContext(), 30L);
    }

    @Override
    public void clearAnswers() {
        answerList.clearAnswers();
        // The button is shown only when the list accepts added fields. The margin check runs again
        // because the list content has changed.
        appendButton.setVisibility(answerList.isAllowDynamicInput() ? VISIBLE: GONE);
        onLayoutChange(answerList, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    @Override
    public ExerciseView.SheetRating getRatingView() {
        correctionActive = false;
        // Grading hides the append button so that no field can be added afterwards.
        appendButton.setVisibility(GONE);

        return answerList.getRatingView();
    }

    public Button getAppendButton() {
        return appendButton;
    }

    public RecyclerView getRecyclerView(){
        return answerList;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The screen height can change with the configuration, so the margin check is repeated.
        onLayoutChange(answerList, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if(!isFullyOnScreen(answerList) && !correctionActive){
            // Requires the panel's parent to use FrameLayout params, because they are cast here.
            // Once the margin is set, this method does not remove it.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
            params.setMargins(0, 0, 0, panelBottomPadding);
        }
    }

    @Override
    public void reset() {
        // When added fields are allowed, reset drops the list's cached rating, empties the
        // exercise's answers and starts again with one blank field. Otherwise the list resets
        // itself.
        if (answerList.isAllowDynamicInput()) {
            answerList.cachedResult = null;
            appendButton.setVisibility(VISIBLE);
            if (answerList.exercise != null) {
                answerList.exercise.getAnswers().clear();
                if (answerList.adapter != null)
                    answerList.adapter.notifyDataSetChanged();

                answerList.addEmptyProposition();
            }
        }
        else {
            answerList.reset();
        }
    }

    public void setAllowDynamicInputField(boolean allow) {
        answerList.setAllowDynamicInput(allow);
        clearAnswers();
    }

    public void setAllowInputTextAutoTrimming(boolean allowInputTextAutoTrimming) {
        if (answerList != null)
            answerList.setAllowInputTextAutoTrimming(allowInputTextAutoTrimming);
    }

    public void setAppendButtonTextLabel(String label){
        appendButton.setText(label);
    }

    @Override
    public void setDisplayGoodAnswerOnCorrection(boolean displayGoodAnswer) {
        this.displayGoodAnswer = displayGoodAnswer;
        if(answerList != null)
            answerList.setDisplayGoodAnswerOnCorrection(displayGoodAnswer);
    }

    @Override
    public void setExercise(Exercise exercise) {
        answerList.setExercise(exercise);

        // Views need an id for their state to be saved, so a panel without one takes the hash of
        // the exercise signature.
        if (exercise != null && getId() == View.NO_ID)
            setId(exercise.getSignature().hashCode());
    }

    @Override
    public void setExerciseStateChangeListener(ExerciseStateListener exerciseStateChangeListener) {
        answerList.setExerciseStateChangeListener(exerciseStateChangeListener);
    }

    @Override
    public void setInputEnable(boolean enable) {
        this.inputEnabled = enable;
        if (answerList != null)
            answerList.setInputEnable(enable);
    }

    public void setPanelBottomPadding(int panelBottomPadding) {
        this.panelBottomPadding = panelBottomPadding;
    }

    public void setTextHint(String hint) {
        answerList.setTextHint(hint);
    }

    public void setVibratorEnable(boolean enable) {

        this.vibrateEnabled = enable;
    }
}
