/*
 * Fragment that draws a five-column grid of numbered cells, one per exercise of the test the
 * activity's TestManager currently holds, plus a timer text and a replay button. It keeps no copy
 * of the test: getTest and getExercises look it up through the callbacks on every bind, count and
 * timer refresh, so setCallbacks must come before anything is shown. The setters only store a flag
 * or index and then rebind the affected cells. Outside review mode a cell is shaded once its
 * exercise is treated or prospected, and in review mode it takes the colour of its rating. The
 * current page's cell is drawn bold, and tapping a cell sends the activity to that page.
 */
package com.android.qmaker.exercise.pages;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.qmaker.exercise.activities.ExerciseActivity;
import com.quasatro.core.engines.TestManager;
import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.Test;
import com.quasatro.core.utils.Rating;
import com.quasatro.core.utils.ToolKits;
import com.quasatro.quizzer.core.R;

import java.util.List;

/**
 * The player's drawer: the time left, one cell per exercise (answered ones marked, the current one
 * highlighted; in review mode coloured by result) to jump to its page, and the replay action.
 */
public class ExerciseDashBoard extends Fragment implements View.OnClickListener {
    /**
     * Null until setCallbacks; meanwhile getTest returns null, the grid has zero cells, the timer
     * shows "--:--" and no click reaches the activity.
     */
    ExerciseActivity callbacks;
    RecyclerView exerciseList;
    TextView timerView;
    View replayButton;
    /**
     * One adapter for the fragment's whole life, so the setters can notify it even before the view
     * exists.
     */
    final CellAdapter adapter = new CellAdapter();
    boolean actionReplayEnabled = true;
    boolean reviewMode = false;
    /**
     * -1 means no cell is bold; a bound cell is bold when its position equals this.
     */
    int pageIndex = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.exercise_dashboard, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        timerView = view.findViewById(R.id.dashboard_timer);
        replayButton = view.findViewById(R.id.dashboard_replay);
        exerciseList = view.findViewById(R.id.dashboard_exercises);
        // Five columns, so 12 exercises fill three rows of 5, 5 and 2 cells.
        exerciseList.setLayoutManager(new GridLayoutManager(getContext(), 5));
        exerciseList.setAdapter(adapter);
        replayButton.setOnClickListener(this);
        // Applies a replay flag set before the view existed; replayButton was null then, so
        // refreshReplayAction had skipped it.
        refreshReplayAction();
    }

    /**
     * The player whose test is shown; cells send it to their page.
     */
    public void setCallbacks(ExerciseActivity activity) {
        this.callbacks = activity;
        // The exercise list now comes from another activity, so every cell is rebound and the
        // timer is read again.
        adapter.notifyDataSetChanged();
        refreshTimer();
    }

    public void setActionReplayEnabled(boolean enabled) {
        this.actionReplayEnabled = enabled;
        refreshReplayAction();
    }

    /**
     * In review mode the cells show the result of their exercise.
     */
    public void setReviewMode(boolean reviewMode) {
        this.reviewMode = reviewMode;
        adapter.notifyDataSetChanged();
    }

    public void setPageIndex(int index) {
        // The old index is kept so its cell can lose its bold face: going from 2 to 3 rebinds
        // cells 2 and 3, while going to -1 only rebinds the old cell.
        int previous = pageIndex;
        pageIndex = index;
        // The range checks keep notifications to cells that exist, e.g. when the index was set
        // before the test was loaded.
        if (previous >= 0 && previous < adapter.getItemCount())
            adapter.notifyItemChanged(previous);
        if (index >= 0 && index < adapter.getItemCount())
            adapter.notifyItemChanged(index);
    }

    public void setCurrentExercise(int index) {
        setPageIndex(index);
    }

    /**
     * Shows the exercise's cell as it is now (answered or not).
     */
    public void showExercise(Exercise exercise) {
        List<Exercise> exercises = getExercises();
        // indexOf matches by equals; with no test, or an exercise that is not in it, the index is
        // -1 and nothing is rebound.
        int index = exercises != null ? exercises.indexOf(exercise) : -1;
        if (index >= 0)
            adapter.notifyItemChanged(index);
    }

    /**
     * A new run: every cell back to its state, review off.
     */
    public void reset() {
        // Only review mode is cleared; pageIndex is left as it was.
        reviewMode = false;
        adapter.notifyDataSetChanged();
        refreshTimer();
    }

    /**
     * The test is over: the timer shows its last value.
     */
    public void release() {
        refreshTimer();
    }

    public void refreshTimer() {
        if (timerView == null)
            return;
        Test test = getTest();
        // The time left is read once per call, so the text changes only when something calls
        // refreshTimer again.
        if (test == null || test.isInfinite())
            timerView.setText("--:--");
        else
            timerView.setText(ToolKits.timeToString(test.getTimeLeft()));
    }

    void refreshReplayAction() {
        if (replayButton != null)
            replayButton.setVisibility(actionReplayEnabled ? View.VISIBLE : View.GONE);
    }

    Test getTest() {
        TestManager manager = callbacks != null ? callbacks.getTestManager() : null;
        return manager != null ? manager.getCurrentTest() : null;
    }

    List<Exercise> getExercises() {
        Test test = getTest();
        return test != null ? test.getExercises() : null;
    }

    @Override
    public void onClick(View view) {
        // Closes the drawer before resetting the run; clicks are ignored while replay is off or no
        // activity is set.
        if (view == replayButton && callbacks != null && actionReplayEnabled) {
            callbacks.closeNavigation();
            callbacks.reset();
        }
    }

    class CellAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView cell = new TextView(parent.getContext());
            cell.setGravity(Gravity.CENTER);
            // 44 dp in pixels: on a screen of density 2.0 each cell is 88 px square.
            int size = (int) (44 * parent.getResources().getDisplayMetrics().density);
            cell.setLayoutParams(new RecyclerView.LayoutParams(size, size));
            // ViewHolder is abstract, so an empty anonymous subclass wraps the cell.
            return new RecyclerView.ViewHolder(cell) {
            };
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            TextView cell = (TextView) holder.itemView;
            cell.setText(String.valueOf(position + 1));
            // Bind is only reached when getItemCount found a list, so the list here is non-null
            // and position is within its size.
            Exercise exercise = getExercises().get(position);
            int background = Color.TRANSPARENT;
            if (reviewMode) {
                Test test = getTest();
                Rating rating = exercise.getRating(test.getRatingPolicy(), false);
                // A total rating gives the success colour, a partial one (at least one success)
                // the missing colour, and no success the failure colour.
                background = rating.isTotal() ? getResources().getColor(R.color.answerSuccess)
                        : rating.getSuccessCount() > 0 ? getResources().getColor(R.color.answerMissing)
                        : getResources().getColor(R.color.answerFailure);
            } else if (exercise.isTreated() || exercise.isProspected()) {
                // Outside review, answered cells get the divider colour; all others stay
                // transparent.
                background = getResources().getColor(R.color.colorDivider);
            }
            cell.setBackgroundColor(background);
            cell.setTypeface(null, position == pageIndex ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (callbacks != null)
                        callbacks.goToPage(holder.getAdapterPosition());
                }
            });
        }

        @Override
        public int getItemCount() {
            // The count follows the live test list and is zero with no activity or no test.
            List<Exercise> exercises = getExercises();
            return exercises != null ? exercises.size() : 0;
        }
    }
}
