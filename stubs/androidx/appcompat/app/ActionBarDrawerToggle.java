/*
 * Stand-in for androidx.appcompat.app.ActionBarDrawerToggle (androidx appcompat, not served here):
 * puts a three-bar drawer icon on the Toolbar's navigation button that opens and closes the
 * DrawerLayout's start drawer, and keeps the button's description in step with the drawer.
 */
package androidx.appcompat.app;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {
    private final Activity mActivity;
    private final DrawerLayout mDrawer;
    private final Toolbar mToolbar;
    private final int mOpenRes, mCloseRes;

    public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        mActivity = activity;
        mDrawer = drawerLayout;
        mToolbar = toolbar;
        mOpenRes = openDrawerContentDescRes;
        mCloseRes = closeDrawerContentDescRes;
        toolbar.setNavigationOnClickListener(v -> {
            if (mDrawer.isDrawerVisible(Gravity.START)) mDrawer.closeDrawer(Gravity.START);
            else mDrawer.openDrawer(Gravity.START);
        });
    }

    public void syncState() {
        float density = mActivity.getResources().getDisplayMetrics().density;
        mToolbar.setNavigationIcon(new BarsDrawable((int) (24 * density)));
        describe(mDrawer.isDrawerOpen(Gravity.START));
    }

    private void describe(boolean open) {
        mToolbar.setNavigationContentDescription(open ? mCloseRes : mOpenRes);
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        describe(true);
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        describe(false);
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    /** Gives the action bar's up indicator to the toggle when there is no Toolbar. */
    public interface Delegate {
        void setActionBarUpIndicator(Drawable upDrawable, int contentDescRes);
    }

    /** Three horizontal bars, the drawer icon. */
    private static final class BarsDrawable extends Drawable {
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int mSize;

        BarsDrawable(int size) {
            mSize = size;
            // Always white in this stub; the library's drawer icon takes its colour from the
            // theme's drawerArrowStyle.
            mPaint.setColor(0xFFFFFFFF);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            float bar = b.height() / 12f, left = b.left + b.width() / 8f, right = b.right - b.width() / 8f;
            for (int i = 0; i < 3; i++) {
                float top = b.top + b.height() * (0.25f + 0.25f * i) - bar / 2;
                canvas.drawRect(left, top, right, top + bar, mPaint);
            }
        }

        @Override
        public int getIntrinsicWidth() {
            return mSize;
        }

        @Override
        public int getIntrinsicHeight() {
            return mSize;
        }

        @Override
        public void setAlpha(int alpha) {
            mPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            mPaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
