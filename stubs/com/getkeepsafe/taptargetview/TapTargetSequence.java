// Stand-in for TapTargetView's com.getkeepsafe.taptargetview.TapTargetSequence (not served by any
// registry here): shows its targets one after the other over an activity's or a dialog's window
// (a TapTargetView added to the decor view) and tells the listener about each step, the finish
// and a cancel. Tapping the target moves on; tapping outside a cancelable target cancels, or moves
// on when continueOnCancel is set; tapping the outer circle cancels only with
// considerOuterCircleCanceled.
package com.getkeepsafe.taptargetview;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.view.ViewGroup;
import android.view.Window;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class TapTargetSequence {
    public interface Listener {
        void onSequenceFinish();

        void onSequenceStep(TapTarget lastTarget, boolean targetClicked);

        void onSequenceCanceled(TapTarget lastTarget);
    }

    private final Window window;
    private final Queue<TapTarget> targets = new LinkedList<>();
    private Listener listener;
    private boolean continueOnCancel;
    private boolean considerOuterCircleCanceled;
    private boolean active;

    public TapTargetSequence(Activity activity) {
        this.window = activity.getWindow();
    }

    public TapTargetSequence(Dialog dialog) {
        this.window = dialog.getWindow();
    }

    public TapTargetSequence target(TapTarget target) {
        targets.add(target);
        return this;
    }

    public TapTargetSequence targets(TapTarget... targets) {
        return targets(Arrays.asList(targets));
    }

    public TapTargetSequence targets(List<TapTarget> targets) {
        this.targets.addAll(targets);
        return this;
    }

    public TapTargetSequence listener(Listener listener) {
        this.listener = listener;
        return this;
    }

    public TapTargetSequence continueOnCancel(boolean status) {
        this.continueOnCancel = status;
        return this;
    }

    public TapTargetSequence considerOuterCircleCanceled(boolean status) {
        this.considerOuterCircleCanceled = status;
        return this;
    }

    public void start() {
        if (targets.isEmpty() || active) return;
        active = true;
        showNext();
    }

    private void showNext() {
        TapTarget target = targets.poll();
        if (target == null) {
            active = false;
            if (listener != null) listener.onSequenceFinish();
            return;
        }
        ViewGroup decor = (ViewGroup) window.getDecorView();
        int[] origin = new int[2];
        decor.getLocationOnScreen(origin);
        Rect bounds = target.bounds();
        if (bounds == null) bounds = new Rect(decor.getWidth() / 2, decor.getHeight() / 2, decor.getWidth() / 2, decor.getHeight() / 2);
        else bounds.offset(-origin[0], -origin[1]);
        TapTargetView view = new TapTargetView(decor.getContext(), target, bounds, new TapTargetView.Listener() {
            @Override
            public void onTargetClick(TapTargetView view) {
                // The overlay goes at once, with none of the dismiss animation TapTargetView plays
                // before it removes itself.
                decor.removeView(view);
                if (listener != null) listener.onSequenceStep(view.target, true);
                showNext();
            }

            @Override
            public void onOuterCircleClick(TapTargetView view) {
                if (considerOuterCircleCanceled) onTargetCancel(view);
            }

            @Override
            public void onTargetCancel(TapTargetView view) {
                decor.removeView(view);
                if (continueOnCancel) {
                    if (listener != null) listener.onSequenceStep(view.target, false);
                    showNext();
                } else {
                    active = false;
                    if (listener != null) listener.onSequenceCanceled(view.target);
                }
            }
        });
        decor.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
