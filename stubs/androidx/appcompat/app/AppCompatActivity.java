/*
 * Stand-in for androidx.appcompat.app.AppCompatActivity (androidx appcompat, not served here): a
 * FragmentActivity whose support action bar is the platform's (a Toolbar given to
 * setSupportActionBar becomes the platform action bar, with the options menu and the home/up
 * button routed to onOptionsItemSelected). Only the members that the app calls.
 */
package androidx.appcompat.app;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {
    private ActionBar mActionBar;

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
        mActionBar = null;
    }

    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        if (bar == null) return null;
        if (mActionBar == null || mActionBar.mBar != bar) mActionBar = new ActionBar(bar);
        return mActionBar;
    }

    public void supportInvalidateOptionsMenu() {
        invalidateOptionsMenu();
    }

    public ActionBarDrawerToggle.Delegate getDrawerToggleDelegate() {
        return (upDrawable, contentDescRes) -> {
            android.app.ActionBar bar = getActionBar();
            if (bar != null) {
                bar.setHomeAsUpIndicator(upDrawable);
                bar.setHomeActionContentDescription(contentDescRes);
            }
        };
    }
}
