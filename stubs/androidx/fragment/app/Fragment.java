/*
 * Stand-in for androidx.fragment.app.Fragment (androidx fragment, not served here). A part of an
 * activity's screen: its FragmentManager attaches it to the host FragmentActivity, inflates its
 * view into the container and runs its callbacks with the activity's lifecycle. Only the members
 * that the app calls.
 */
package androidx.fragment.app;

import android.app.Activity;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

public class Fragment implements ComponentCallbacks, LifecycleOwner {
    static final int INITIALIZING = 0, CREATED = 1, VIEW_CREATED = 2, STARTED = 3, RESUMED = 4;

    int mState = INITIALIZING;
    FragmentActivity mHost;
    FragmentManager mFragmentManager;
    Fragment mParentFragment;
    FragmentManager mChildFragmentManager;
    Bundle mArguments;
    String mTag;
    int mFragmentId, mContainerId;
    boolean mAdded, mRemoving, mFromLayout, mHasMenu, mMenuVisible = true;
    ViewGroup mContainer;
    View mView;
    Fragment mTarget;
    int mTargetRequestCode;
    final LifecycleRegistry mLifecycle = new LifecycleRegistry(this);

    public Fragment() {
    }

    // ---- host, arguments, view ----

    public final FragmentActivity getActivity() {
        return mHost;
    }

    public final FragmentActivity requireActivity() {
        if (mHost == null) throw new IllegalStateException("Fragment " + this + " not attached to an activity.");
        return mHost;
    }

    public Context getContext() {
        return mHost;
    }

    public final Context requireContext() {
        return requireActivity();
    }

    public final Resources getResources() {
        return requireContext().getResources();
    }

    public final String getString(int resId) {
        return getResources().getString(resId);
    }

    public final String getString(int resId, Object... formatArgs) {
        return getResources().getString(resId, formatArgs);
    }

    public final CharSequence getText(int resId) {
        return getResources().getText(resId);
    }

    public void setArguments(Bundle args) {
        mArguments = args;
    }

    public final Bundle getArguments() {
        return mArguments;
    }

    public final String getTag() {
        return mTag;
    }

    public final int getId() {
        return mFragmentId;
    }

    public View getView() {
        return mView;
    }

    public final View requireView() {
        if (mView == null) throw new IllegalStateException("Fragment " + this + " did not return a View from onCreateView()");
        return mView;
    }

    public final boolean isAdded() {
        return mHost != null && mAdded;
    }

    public final boolean isDetached() {
        // Always false in this stub, which has no detach operation; androidx returns true once a
        // detach transaction has run on the fragment.
        return false;
    }

    public final boolean isRemoving() {
        return mRemoving;
    }

    public final boolean isResumed() {
        return mState >= RESUMED;
    }

    public final boolean isVisible() {
        return isAdded() && mView != null && mView.getWindowToken() != null && mView.getVisibility() == View.VISIBLE;
    }

    public final boolean isStateSaved() {
        return mFragmentManager != null && mFragmentManager.isStateSaved();
    }

    public final FragmentManager getParentFragmentManager() {
        if (mFragmentManager == null) throw new IllegalStateException("Fragment " + this + " not associated with a fragment manager.");
        return mFragmentManager;
    }

    /** @deprecated as in androidx: {@link #getParentFragmentManager()} without the check. */
    @Deprecated
    public final FragmentManager getFragmentManager() {
        return mFragmentManager;
    }

    public final FragmentManager getChildFragmentManager() {
        // The child manager is built even while mHost is null and takes its state from mState;
        // androidx instead throws IllegalStateException when the fragment is not yet attached.
        if (mChildFragmentManager == null) {
            mChildFragmentManager = new FragmentManager(mHost, this);
            mChildFragmentManager.moveTo(mState);
        }
        return mChildFragmentManager;
    }

    public final Fragment getParentFragment() {
        return mParentFragment;
    }

    public final LayoutInflater getLayoutInflater() {
        return onGetLayoutInflater(null);
    }

    public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        return LayoutInflater.from(requireContext());
    }

    @Override
    public Lifecycle getLifecycle() {
        return mLifecycle;
    }

    public void setTargetFragment(Fragment fragment, int requestCode) {
        mTarget = fragment;
        mTargetRequestCode = requestCode;
    }

    public final Fragment getTargetFragment() {
        return mTarget;
    }

    public final int getTargetRequestCode() {
        return mTargetRequestCode;
    }

    // ---- menus ----

    public void setHasOptionsMenu(boolean hasMenu) {
        if (mHasMenu != hasMenu) {
            mHasMenu = hasMenu;
            if (isAdded()) mHost.invalidateOptionsMenu();
        }
    }

    /** As androidx: a fragment whose menu is not visible (a pager's page out of view) takes no part in the options menu. */
    public void setMenuVisibility(boolean menuVisible) {
        if (mMenuVisible != menuVisible) {
            mMenuVisible = menuVisible;
            if (mHasMenu && isAdded()) mHost.invalidateOptionsMenu();
        }
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    public void onPrepareOptionsMenu(Menu menu) {
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    // ---- activities and permissions, routed through the host ----

    public void startActivity(Intent intent) {
        requireActivity().startActivity(intent);
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        requireActivity().startActivityFromFragment(this, intent, requestCode);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public final void requestPermissions(String[] permissions, int requestCode) {
        requireActivity().requestPermissionsFromFragment(this, permissions, requestCode);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    // ---- lifecycle callbacks ----

    public void onAttach(Context context) {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    /** @deprecated as in androidx; still called once the view is created. */
    @Deprecated
    public void onActivityCreated(Bundle savedInstanceState) {
    }

    public void onViewStateRestored(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroyView() {
    }

    public void onDestroy() {
    }

    public void onDetach() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
    }

    // ---- driven by FragmentManager ----

    void performAttach(FragmentActivity host, FragmentManager manager) {
        mHost = host;
        mFragmentManager = manager;
        mParentFragment = manager.mParent;
        onAttach(host);
        if (mParentFragment == null) host.onAttachFragment(this);
    }

    void performCreate() {
        // Always passes null, so a fragment re-created after a configuration change or process
        // death gets no saved state here, unlike androidx, which hands it the Bundle its
        // onSaveInstanceState filled.
        onCreate(null);
        mLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
        if (mChildFragmentManager != null) mChildFragmentManager.moveTo(CREATED);
    }

    /** Creates the view; a container given is where it is attached. */
    void performCreateView(ViewGroup container, boolean attach) {
        mContainer = container;
        // The saved state given to onCreateView, onViewCreated, onActivityCreated and
        // onViewStateRestored is likewise always null, where androidx passes the saved Bundle on
        // re-creation.
        mView = onCreateView(onGetLayoutInflater(null), container, null);
        if (mView != null) {
            if (attach && container != null && mView.getParent() == null) container.addView(mView);
            onViewCreated(mView, null);
        }
        if (mChildFragmentManager != null) mChildFragmentManager.moveTo(VIEW_CREATED);
        onActivityCreated(null);
        onViewStateRestored(null);
    }

    void performStart() {
        onStart();
        mLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START);
        if (mChildFragmentManager != null) mChildFragmentManager.moveTo(STARTED);
    }

    void performResume() {
        onResume();
        mLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
        if (mChildFragmentManager != null) mChildFragmentManager.moveTo(RESUMED);
    }

    void performPause() {
        if (mChildFragmentManager != null) mChildFragmentManager.moveTo(STARTED);
        mLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        onPause();
    }

    void performStop() {
        if (mChildFragmentManager != null) mChildFragmentManager.moveTo(VIEW_CREATED);
        mLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        onStop();
    }

    void performDestroyView() {
        if (mChildFragmentManager != null) mChildFragmentManager.moveTo(CREATED);
        onDestroyView();
        if (mView != null && mView.getParent() instanceof ViewGroup && !mFromLayout)
            ((ViewGroup) mView.getParent()).removeView(mView);
        mView = null;
        mContainer = null;
    }

    void performDestroy() {
        if (mChildFragmentManager != null) mChildFragmentManager.moveTo(INITIALIZING);
        mLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        onDestroy();
    }

    void performDetach() {
        onDetach();
        mHost = null;
        mFragmentManager = null;
        mChildFragmentManager = null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + Integer.toHexString(System.identityHashCode(this))
                + (mFragmentId != 0 ? " id=0x" + Integer.toHexString(mFragmentId) : "") + (mTag != null ? " tag=" + mTag : "") + "}";
    }
}
