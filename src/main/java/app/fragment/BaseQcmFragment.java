package app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * Base of the question pages (editor pages, exercise pages, the editor's dashboard): the layout is
 * chosen while the fragment is created (setLayoutId), inflated by onCreateView,
 * and views are looked up in the fragment's own view.
 */
public class BaseQcmFragment extends Fragment {
    int layoutId;

    public void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }

    public int getLayoutId() {
        return layoutId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (layoutId == 0)
            return super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(layoutId, container, false);
    }

    /**
     * Null until the view exists.
     */
    public <T extends View> T findViewById(int id) {
        View view = getView();
        return view != null ? view.findViewById(id) : null;
    }

    /**
     * The page became the shown page of its pager (called by the screen, not by the lifecycle).
     */
    public void onFragmentResumed() {
    }

    /**
     * The page stopped being the shown page of its pager.
     */
    public void onFragmentPaused() {
    }

    /**
     * Whether the page is the shown page (subclasses that track it answer here).
     */
    public boolean isPageResumed() {
        return isResumed();
    }
}
