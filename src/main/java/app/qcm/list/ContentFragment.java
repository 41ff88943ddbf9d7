package app.qcm.list;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.analytics.AnalyticsTracker;
import app.resources.ResIdsBlockF;

/**
 * A page of the home lists: a fragment showing its content layout, with a title, a subtitle, an
 * image and an overlay placeholder (icon + message) for empty or error states. onEnter/onLeave
 * follow the page being shown in its pager.
 */
public class ContentFragment extends Fragment {
    protected String title;
    protected String subtitle;
    int layoutRes;
    int iconRes;
    boolean active;
    protected AnalyticsTracker tracker;
    protected AnalyticsTracker analytics;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        tracker = analytics = AnalyticsTracker.getInstance(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return layoutRes != 0 ? inflater.inflate(layoutRes, container, false) : super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(title);
    }

    public void setContentLayout(int layoutRes) {
        this.layoutRes = layoutRes;
    }

    public View findViewById(int id) {
        return getView() != null ? getView().findViewById(id) : null;
    }

    public void setTitle(String title) {
        this.title = title;
        View v = findViewById(ResIdsBlockF.title);
        if (v instanceof TextView && title != null)
            ((TextView) v).setText(title);
    }

    public String getTitle() {
        return title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setImageRes(int iconRes) {
        this.iconRes = iconRes;
    }

    public int getIconRes() {
        return iconRes;
    }

    /**
     * Shows the overlay of the content layout with the given icon and message.
     */
    protected void showPlaceholder(int iconRes, int messageRes) {
        View overlay = findViewById(ResIdsBlockF.overlay);
        if (overlay == null)
            return;
        overlay.setVisibility(View.VISIBLE);
        View icon = findViewById(ResIdsBlockF.overlay_icon);
        if (icon instanceof ImageView)
            ((ImageView) icon).setImageResource(iconRes);
        View message = findViewById(ResIdsBlockF.overlay_message);
        if (message instanceof TextView)
            ((TextView) message).setText(messageRes);
    }

    /**
     * Called when the content the page shows has changed.
     */
    protected void onDataChanged(Object data) {
    }

    public void onEnter() {
        active = true;
    }

    public void onLeave() {
        active = false;
    }

    public boolean isActive() {
        return active;
    }
}
