/*
 * Supplies a two-page pager of list fragments, a project list and a package list, each created
 * lazily and cached in a field. instantiateItem records whichever fragment instance the base
 * adapter actually attaches, so the cached fields follow the live fragments. It then calls the
 * onInstantiated hook, which subclasses may override. getItem maps position 1 to the project list
 * and every other position to the package list.
 */
package app.ui;

import android.content.Context;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.qcm.list.PackageListFragment;
import app.qcm.list.ProjectListFragment;
import app.resources.ResourceIds;

public class MainPagerAdapter extends FragmentPagerAdapter {


    PackageListFragment secondFragment;
    ProjectListFragment firstFragment;

    FragmentManager fragmentManager;

    Context context;

    public MainPagerAdapter(FragmentActivity context) {
        this(context, context.getSupportFragmentManager());
    }

    public MainPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        this.fragmentManager=fm;
        this.context=context;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Position 0 and any unlisted position use the main title; position 1 uses the second
        // title.
        switch (position){
            case 1:
                return context.getString(ResourceIds.page_title_second);
            case 0:
                return context.getString(ResourceIds.page_title_main);
            case 2:
                return context.getString(ResourceIds.page_title_third);
            case 3:
                return context.getString(ResourceIds.page_title_fourth);
            default:
                return context.getString(ResourceIds.page_title_main);
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // FragmentPagerAdapter may return a fragment already held by the FragmentManager instead
        // of calling getItem, so the result is captured here to keep the cached fields pointing at
        // the attached instance.
        Object item = super.instantiateItem(container, position);
        if(item!=null && item instanceof Fragment){
            Fragment fragment = (Fragment) item;
            if(fragment instanceof ProjectListFragment)
                this.firstFragment = (ProjectListFragment) fragment;

            if(fragment instanceof PackageListFragment)
                this.secondFragment = (PackageListFragment) fragment;

            onInstantiated(container, fragment, position);
        }

        return item;
    }

    @Override
    public Fragment getItem(int i) {

        switch (i){
            case 1 :
                return getFirstFragment();
            default:
                return getSecondFragment();
        }
    }

    /**
     * Calls getItem, which may create the fragment, and returns it only when it is an instance of
     * fragmentType, otherwise null.
     */
    public Object findFragment(int i, Class fragmentType){
        Fragment fragment = getItem(i);
        if(fragmentType.isAssignableFrom(fragment.getClass())){
            return fragment;
        }

        return null;
    }

    public ProjectListFragment getFirstFragment() {
        if(firstFragment==null){
            firstFragment= ProjectListFragment.newInstance();
        }
        return firstFragment;
    }

    public PackageListFragment getSecondFragment() {
        if(secondFragment==null){
            secondFragment= PackageListFragment.newInstance();
        }

        return secondFragment;
    }

    /**
     * Empty hook called after each fragment is instantiated; subclasses override it to react.
     */
    protected void onInstantiated(ViewGroup container, Fragment fragment, int position) {

    }
}
