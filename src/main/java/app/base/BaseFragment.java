package app.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * The base of the app's page fragments: the page's view is inflated from its content layout (set
 * in onCreate), its views are found by id, and it can name the screen in the toolbar.
 */
public class BaseFragment extends Fragment {

    private int contentLayout;

    /** The layout the page's view is inflated from. */
    public void setContentLayout(int layoutResId) {
        this.contentLayout = layoutResId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (contentLayout != 0)
            return inflater.inflate(contentLayout, container, false);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /** The view of the page with this id; null before the view is made. */
    public <T extends View> T findViewById(int id) {
        View view = getView();
        return view != null ? view.findViewById(id) : null;
    }

    public <T extends View> T findView(int id) {
        return findViewById(id);
    }

    public FragmentActivity getHostActivity() {
        return getActivity();
    }

    /** Whether the page is attached and its view made. */
    public boolean isViewAttached() {
        return isAdded() && getView() != null;
    }

    public boolean isReady() {
        return isViewAttached();
    }

    /** Names the screen in its toolbar (the activity's title). */
    public void setToolbarTitle(String title) {
        FragmentActivity activity = getActivity();
        if (activity != null)
            activity.setTitle(title);
    }

    // Page hooks of the pager pages (monetization pages override them).

    /** Whether the page handled the back key itself. */
    public boolean isBackHandled() {
        return false;
    }

    public void scrollToTop() {
    }

    /** Puts the page back to its initial state. */
    public void onReset() {
    }

    /** The page became the one shown (app.promise.NavigationControls). */
    public void onEnter() {
    }

    /** The page stopped being the one shown. */
    public void onLeave() {
    }
}
