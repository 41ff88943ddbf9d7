// Stand-in for androidx.fragment.app.FragmentPagerAdapter (not served here): a PagerAdapter whose
// pages are fragments, added to the ViewPager (by its id) through the FragmentManager when a page is
// instantiated and removed when the pager destroys the page. Only the primary page's menu is visible
// (setPrimaryItem), as in the library.
package androidx.fragment.app;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

public abstract class FragmentPagerAdapter extends PagerAdapter {
    private final FragmentManager fragmentManager;
    private FragmentTransaction transaction;
    private Fragment primary;

    public FragmentPagerAdapter(FragmentManager fm) { fragmentManager = fm; }

    public abstract Fragment getItem(int position);

    public long getItemId(int position) { return position; }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (container.getId() == View.NO_ID) throw new IllegalStateException("ViewPager with adapter " + this + " requires a view id");
        String name = "android:switcher:" + container.getId() + ":" + getItemId(position);
        Fragment fragment = fragmentManager.findFragmentByTag(name);
        if (fragment == null) {
            fragment = getItem(position);
            if (transaction == null) transaction = fragmentManager.beginTransaction();
            transaction.add(container.getId(), fragment, name);
        }
        if (fragment != primary) fragment.setMenuVisibility(false);
        return fragment;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        if (object == primary) return;
        if (primary != null) primary.setMenuVisibility(false);
        primary = (Fragment) object;
        primary.setMenuVisibility(true);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (transaction == null) transaction = fragmentManager.beginTransaction();
        transaction.remove((Fragment) object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            FragmentTransaction t = transaction;
            transaction = null;
            t.commitNowAllowingStateLoss();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) { return ((Fragment) object).getView() == view; }
}
