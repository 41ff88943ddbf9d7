package com.android.qmaker.core.uis.views;

import android.content.Context;
import android.content.res.Resources;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.quasatro.core.uis.views.ImageScaleUtils;
import com.quasatro.core.entities.Qcm;

/**
 * Small view helpers of the lists and pages: their layout managers, an entity's image scaling, a
 * dimension read in text units.
 */
public final class LayoutManagerFactory {

    private LayoutManagerFactory() {
    }

    /**
     * A vertical list.
     */
    public static RecyclerView.LayoutManager create(Context context) {
        return new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
    }

    /**
     * A vertical grid of the given number of columns.
     */
    public static RecyclerView.LayoutManager createGrid(Context context, int spanCount) {
        return new GridLayoutManager(context, spanCount);
    }

    /**
     * Scales the loaded image as the entity's extras ask.
     */
    public static void bindEntityImage(ImageView imageView, Qcm.QcmEntity entity) {
        ImageScaleUtils.apply(imageView, entity);
    }

    /**
     * A dimension resource in scaled pixels (the unit TextView.setTextSize(float) takes).
     */
    public static float dimensionOf(Context context, int dimenRes) {
        Resources resources = context.getResources();
        return resources.getDimension(dimenRes) / resources.getDisplayMetrics().scaledDensity;
    }

    /**
     * The text size of a view from a dimension resource (home: the package summary card).
     */
    public static void setTextSize(android.widget.TextView view, int dimenRes) {
        view.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, view.getResources().getDimension(dimenRes));
    }

    /**
     * Calls the listener when the view is tapped count times in a row (less than 1.5 s apart).
     */
    public static void attach(android.view.View view, final android.view.View.OnClickListener listener, final int count) {
        view.setOnClickListener(new android.view.View.OnClickListener() {
            int taps;
            long last;

            @Override
            public void onClick(android.view.View v) {
                long now = android.os.SystemClock.uptimeMillis();
                taps = now - last < 1500 ? taps + 1 : 1;
                last = now;
                if (taps >= count) {
                    taps = 0;
                    listener.onClick(v);
                }
            }
        });
    }

    /** Same as attach (AboutActivity's hidden actions). */
    public static void setMultiClickListener(android.view.View view, android.view.View.OnClickListener listener, int count) {
        attach(view, listener, count);
    }


    /** The first text view among the toolbar's children (its title), or null. */
    public static android.view.View findFirstTextView(android.view.ViewGroup toolbar) {
        if (toolbar == null) return null;
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.TextView) return toolbar.getChildAt(i);
        }
        return null;
    }

    /** The view showing the toolbar's title, or null. */
    public static android.view.View getTitleView(android.view.ViewGroup toolbar) {
        return findFirstTextView(toolbar);
    }

    /** A dimension resource in dp (the tap targets take their radius in dp). */
    public static int getTintedColor(Context context, int dimenRes) {
        return Math.round(context.getResources().getDimension(dimenRes) / context.getResources().getDisplayMetrics().density);
    }

    /**
     * Runs the action once the view is laid out: at once when it already is and runIfLaidOut is
     * set, else after its next layout (posted on the handler when one is given).
     */
    public static void runAfterLayout(final android.view.View view, final android.os.Handler handler, boolean runIfLaidOut, final Runnable action) {
        if (runIfLaidOut && view.isLaidOut()) {
            if (handler != null) handler.post(action);
            else action.run();
            return;
        }
        view.getViewTreeObserver().addOnGlobalLayoutListener(new android.view.ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (handler != null) handler.post(action);
                else action.run();
            }
        });
    }

    /**
     * Gives the text view the look of the text view a layout holds (its gravity, line counts,
     * padding, background and text size): the editor's locked question input takes the multi-line
     * input's look.
     */
    public static void apply(android.widget.TextView view, int layoutRes) {
        android.view.View template = android.view.LayoutInflater.from(view.getContext()).inflate(layoutRes, null, false);
        if (!(template instanceof android.widget.TextView)) return;
        android.widget.TextView look = (android.widget.TextView) template;
        view.setGravity(look.getGravity());
        view.setMinLines(look.getMinLines());
        view.setMaxLines(look.getMaxLines());
        view.setPadding(look.getPaddingLeft(), look.getPaddingTop(), look.getPaddingRight(), look.getPaddingBottom());
        view.setBackground(look.getBackground());
        view.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, look.getTextSize());
    }
}
