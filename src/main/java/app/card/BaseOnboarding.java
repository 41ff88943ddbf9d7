package app.card;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

/**
 * The base of the cards of a screen (PackageSummaryView): the activity showing the card and the
 * root view its views are looked up in.
 */
public class BaseOnboarding {
    protected final FragmentActivity activity;
    protected final View view;

    public BaseOnboarding(FragmentActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }
}
