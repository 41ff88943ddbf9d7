/*
 * Stand-in for androidx.appcompat.app.ActionBar (androidx appcompat, not served here): the
 * activity's action bar, handing each call on to the platform android.app.ActionBar (the window's
 * own, or the one the platform builds over the Toolbar given to setSupportActionBar). Only the
 * members that the app calls.
 */
package androidx.appcompat.app;

import android.view.View;

public class ActionBar {
    final android.app.ActionBar mBar;

    ActionBar(android.app.ActionBar bar) {
        mBar = bar;
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        mBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void setDisplayShowHomeEnabled(boolean showHome) {
        mBar.setDisplayShowHomeEnabled(showHome);
    }

    public void setDisplayUseLogoEnabled(boolean useLogo) {
        mBar.setDisplayUseLogoEnabled(useLogo);
    }

    public void setHomeButtonEnabled(boolean enabled) {
        mBar.setHomeButtonEnabled(enabled);
    }

    public void setTitle(int resId) {
        mBar.setTitle(resId);
    }

    public void setTitle(CharSequence title) {
        mBar.setTitle(title);
    }

    public void setSubtitle(CharSequence subtitle) {
        mBar.setSubtitle(subtitle);
    }

    public void setElevation(float elevation) {
        mBar.setElevation(elevation);
    }

    public void setCustomView(View view, LayoutParams layoutParams) {
        mBar.setCustomView(view, layoutParams);
        mBar.setDisplayShowCustomEnabled(true);
    }

    public View getCustomView() {
        return mBar.getCustomView();
    }

    public void hide() {
        mBar.hide();
    }

    public static class LayoutParams extends android.app.ActionBar.LayoutParams {
        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }
}
