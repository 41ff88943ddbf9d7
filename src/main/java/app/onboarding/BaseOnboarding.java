package app.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * A step page of a paged screen (the purchase screen's plan pages): its content layout, the plan
 * it shows, whether the screen's toolbar stays visible over it, and the moves to the previous and
 * next page that the screen's buttons ask of it.
 */
public class BaseOnboarding extends Fragment {
    private int contentLayout;
    private String planId;

    /** The layout the page's view is inflated from (set in onCreate). */
    public void setContentLayout(int layoutId) {
        this.contentLayout = layoutId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return contentLayout != 0 ? inflater.inflate(contentLayout, container, false) : super.onCreateView(inflater, container, savedInstanceState);
    }

    /** A view of the page's content; null before the view exists. */
    public View findViewById(int id) {
        View view = getView();
        return view != null ? view.findViewById(id) : null;
    }

    /** The page's view exists and is shown by its screen. */
    public boolean isBound() {
        return isAdded() && getView() != null;
    }

    /** Whether the screen keeps its toolbar over this page. */
    public boolean isToolbarVisible() {
        return true;
    }

    public void setPlanId(String planId) {
        this.planId = planId;
    }

    public String getPlanId() {
        return planId;
    }

    /** The page becomes the screen's current page. */
    public void onEnter() {
    }

    /** The page stops being the screen's current page. */
    public void onLeave() {
    }

    /** The screen moves back from this page. */
    public void onPrevious() {
    }

    /** The screen moves on from this page. */
    public void onNext() {
    }
}
