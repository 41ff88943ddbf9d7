/*
 * Stand-in for androidx.fragment.app.FragmentManager (androidx fragment, not served here). Keeps
 * the fragments of an activity (or of a parent fragment), runs their transactions, attaches their
 * views to the container views and moves them through the host's lifecycle states. Only the
 * members that the app calls.
 */
package androidx.fragment.app;

import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FragmentManager {
    final FragmentActivity mHost;
    final Fragment mParent;
    final ArrayList<Fragment> mAdded = new ArrayList<>();
    final ArrayList<FragmentTransaction> mPending = new ArrayList<>();
    final ArrayList<FragmentTransaction> mBackStack = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mExec = this::executePendingTransactions;
    int mCurState = Fragment.INITIALIZING;
    boolean mStateSaved, mDestroyed, mExecuting;

    FragmentManager(FragmentActivity host, Fragment parent) {
        mHost = host;
        mParent = parent;
    }

    FragmentActivity host() {
        return mParent != null ? mParent.mHost : mHost;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    public boolean executePendingTransactions() {
        // A nested call returns false without running anything, whereas androidx throws
        // IllegalStateException when asked to execute transactions while already executing them.
        if (mExecuting) return false;
        mExecuting = true;
        boolean any = false;
        try {
            while (!mPending.isEmpty()) {
                mPending.remove(0).run();
                any = true;
            }
        } finally {
            mExecuting = false;
        }
        return any;
    }

    void enqueue(FragmentTransaction t) {
        mPending.add(t);
        // as androidx: a run already scheduled keeps its place, so what was posted after it
        // (a task's answer) still finds its transactions done
        if (!mHandler.hasCallbacks(mExec))
            mHandler.post(mExec);
    }

    public Fragment findFragmentById(int id) {
        for (int i = mAdded.size() - 1; i >= 0; i--)
            if (mAdded.get(i).mFragmentId == id) return mAdded.get(i);
        return null;
    }

    public Fragment findFragmentByTag(String tag) {
        if (tag == null) return null;
        for (int i = mAdded.size() - 1; i >= 0; i--)
            if (tag.equals(mAdded.get(i).mTag)) return mAdded.get(i);
        return null;
    }

    public List<Fragment> getFragments() {
        return Collections.unmodifiableList(new ArrayList<>(mAdded));
    }

    public boolean isStateSaved() {
        return mStateSaved;
    }

    public boolean isDestroyed() {
        return mDestroyed;
    }

    public int getBackStackEntryCount() {
        return mBackStack.size();
    }

    public boolean popBackStackImmediate() {
        executePendingTransactions();
        if (mBackStack.isEmpty()) return false;
        mBackStack.remove(mBackStack.size() - 1).reverse();
        return true;
    }

    public void popBackStack() {
        mHandler.post(this::popBackStackImmediate);
    }

    // ---- operations of the transactions ----

    void addFragment(Fragment f, int containerId, String tag) {
        // Adding a fragment that is already added is silently ignored here, whereas androidx
        // throws IllegalStateException.
        if (mAdded.contains(f)) return;
        if (f.mFragmentManager != null && f.mFragmentManager != this)
            throw new IllegalStateException("Fragment " + f + " is already added to another FragmentManager");
        if (tag != null) f.mTag = tag;
        if (containerId != 0) f.mFragmentId = f.mContainerId = containerId;
        f.mAdded = true;
        f.mRemoving = false;
        f.mFragmentManager = this;
        mAdded.add(f);
        moveToState(f, mCurState);
    }

    void removeFragment(Fragment f) {
        if (!mAdded.remove(f)) return;
        f.mRemoving = true;
        moveToState(f, Fragment.INITIALIZING);
        f.mAdded = false;
        f.mFragmentManager = null;
        f.mParentFragment = null;
    }

    /** Moves this manager and its fragments to a host state (called by the activity or parent fragment). */
    void moveTo(int state) {
        mCurState = state;
        if (state >= Fragment.STARTED) mStateSaved = false;
        for (Fragment f : new ArrayList<>(mAdded)) moveToState(f, state);
        if (state == Fragment.INITIALIZING && (mParent == null || mParent.mRemoving || mParent.mHost == null)) {
            if (mParent == null) mDestroyed = true;
            mHandler.removeCallbacks(mExec);
        }
    }

    void moveToState(Fragment f, int target) {
        int t = Math.min(target, mCurState);
        if (f.mRemoving) t = Fragment.INITIALIZING;
        if (f.mFromLayout && !f.mRemoving && f.mView != null && t < Fragment.VIEW_CREATED && mCurState != Fragment.INITIALIZING)
            t = Fragment.VIEW_CREATED;
        while (f.mState < t) {
            switch (f.mState) {
                case Fragment.INITIALIZING:
                    f.performAttach(host(), this);
                    f.performCreate();
                    break;
                case Fragment.CREATED:
                    f.performCreateView(container(f), true);
                    break;
                case Fragment.VIEW_CREATED:
                    f.performStart();
                    break;
                default:
                    f.performResume();
            }
            f.mState++;
        }
        while (f.mState > t) {
            switch (f.mState) {
                case Fragment.RESUMED:
                    f.performPause();
                    break;
                case Fragment.STARTED:
                    f.performStop();
                    break;
                case Fragment.VIEW_CREATED:
                    f.performDestroyView();
                    break;
                default:
                    f.performDestroy();
                    f.performDetach();
            }
            f.mState--;
        }
    }

    private ViewGroup container(Fragment f) {
        if (f.mContainerId == 0) return null;
        View v = mParent != null ? (mParent.mView != null ? mParent.mView.findViewById(f.mContainerId) : null)
                : host().findViewById(f.mContainerId);
        // Only a top-level manager throws when the container view is missing; a child fragment's
        // view is just left unattached, whereas androidx throws for child fragments too.
        if (v == null && mParent == null)
            throw new IllegalArgumentException("No view found for id 0x" + Integer.toHexString(f.mContainerId) + " for fragment " + f);
        return v instanceof ViewGroup ? (ViewGroup) v : null;
    }

    // ---- dispatches from the host ----

    boolean dispatchCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        boolean show = false;
        for (Fragment f : new ArrayList<>(mAdded))
            if (f.mHasMenu && f.mMenuVisible && f.mState >= Fragment.CREATED) {
                f.onCreateOptionsMenu(menu, inflater);
                show = true;
            }
        return show;
    }

    boolean dispatchPrepareOptionsMenu(Menu menu) {
        boolean show = false;
        for (Fragment f : new ArrayList<>(mAdded))
            if (f.mHasMenu && f.mMenuVisible && f.mState >= Fragment.CREATED) {
                f.onPrepareOptionsMenu(menu);
                show = true;
            }
        return show;
    }

    boolean dispatchOptionsItemSelected(MenuItem item) {
        for (Fragment f : new ArrayList<>(mAdded))
            if (f.mHasMenu && f.mMenuVisible && f.mState >= Fragment.CREATED && f.onOptionsItemSelected(item)) return true;
        return false;
    }

    void dispatchConfigurationChanged(android.content.res.Configuration config) {
        for (Fragment f : new ArrayList<>(mAdded)) {
            f.onConfigurationChanged(config);
            if (f.mChildFragmentManager != null) f.mChildFragmentManager.dispatchConfigurationChanged(config);
        }
    }

    void dispatchSaveInstanceState() {
        mStateSaved = true;
        for (Fragment f : new ArrayList<>(mAdded)) {
            // Each fragment gets a fresh Bundle that is then dropped, so what onSaveInstanceState
            // writes is lost; androidx keeps it to restore the fragment.
            f.onSaveInstanceState(new android.os.Bundle());
            if (f.mChildFragmentManager != null) f.mChildFragmentManager.dispatchSaveInstanceState();
        }
    }
}
