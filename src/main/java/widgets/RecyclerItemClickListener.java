/*
 * Feeds the RecyclerView's touch events into a GestureDetector, which only watches them. A single
 * tap or a long press finds the row under the finger and calls the abstract handler with that
 * child view and its adapter position. The listener never intercepts, so the rows keep their own
 * touch handling.
 */
package widgets;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Reports taps and long presses on the rows of a RecyclerView, with the row's adapter position.
 */
public abstract class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {
    final RecyclerView recyclerView;
    final GestureDetector detector;

    public RecyclerItemClickListener(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        detector = new GestureDetector(recyclerView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // findChildViewUnder returns null over gaps and padding, and then nothing is
                // reported.
                View child = RecyclerItemClickListener.this.recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null)
                    onItemClick(child, RecyclerItemClickListener.this.recyclerView.getChildAdapterPosition(child));
                // The tap counts as consumed only when it landed on a row.
                return child != null;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View child = RecyclerItemClickListener.this.recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null)
                    onItemLongClick(child, RecyclerItemClickListener.this.recyclerView.getChildAdapterPosition(child));
            }
        });
    }

    protected abstract void onItemClick(View view, int position);

    protected abstract void onItemLongClick(View view, int position);

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        detector.onTouchEvent(e);
        // Returning false leaves the gesture with the children; the detector has already seen the
        // event.
        return false;
    }

    /** The rest of a gesture that onInterceptTouchEvent took from the rows' views (its down went through there). */
    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        // The down event is skipped because onInterceptTouchEvent has already fed it to the
        // detector. Feeding it again would restart the gesture.
        if (e.getActionMasked() != MotionEvent.ACTION_DOWN)
            detector.onTouchEvent(e);
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
