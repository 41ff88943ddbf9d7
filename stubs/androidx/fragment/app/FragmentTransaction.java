/*
 * Stand-in for androidx.fragment.app.FragmentTransaction (androidx fragment, not served here): a
 * list of add/replace/remove operations that its FragmentManager runs on commit (posted to the
 * main thread) or at once on commitNow. Only the members that the app calls.
 */
package androidx.fragment.app;

import java.util.ArrayList;

public class FragmentTransaction {
    private static final int ADD = 1, REPLACE = 2, REMOVE = 3;

    private final FragmentManager mManager;
    private final ArrayList<Object[]> mOps = new ArrayList<>();
    private final ArrayList<Fragment> mRemoved = new ArrayList<>();
    private boolean mCommitted, mAddToBackStack;

    FragmentTransaction(FragmentManager manager) {
        mManager = manager;
    }

    public FragmentTransaction add(Fragment fragment, String tag) {
        return op(ADD, 0, fragment, tag);
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment) {
        return op(ADD, containerViewId, fragment, null);
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment, String tag) {
        return op(ADD, containerViewId, fragment, tag);
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment) {
        return op(REPLACE, containerViewId, fragment, null);
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment, String tag) {
        return op(REPLACE, containerViewId, fragment, tag);
    }

    public FragmentTransaction remove(Fragment fragment) {
        return op(REMOVE, 0, fragment, null);
    }

    public FragmentTransaction addToBackStack(String name) {
        mAddToBackStack = true;
        return this;
    }

    public int commit() {
        return commitAllowingStateLoss();
    }

    public int commitAllowingStateLoss() {
        if (mCommitted) throw new IllegalStateException("commit already called");
        mCommitted = true;
        mManager.enqueue(this);
        return mAddToBackStack ? mManager.mBackStack.size() : -1;
    }

    public void commitNow() {
        if (mCommitted) throw new IllegalStateException("commit already called");
        mCommitted = true;
        mManager.executePendingTransactions();
        run();
    }

    public void commitNowAllowingStateLoss() {
        commitNow();
    }

    private FragmentTransaction op(int cmd, int containerId, Fragment fragment, String tag) {
        if (fragment == null) throw new IllegalArgumentException("Cannot add a null fragment");
        // As androidx: the fragment knows its manager from the add on, so a dismiss before the add ran removes it.
        if (cmd != REMOVE && fragment.mFragmentManager == null) fragment.mFragmentManager = mManager;
        mOps.add(new Object[]{cmd, containerId, fragment, tag});
        return this;
    }

    /** Runs the operations: replace removes the fragments shown in the same container first. */
    void run() {
        for (Object[] op : mOps) {
            int cmd = (Integer) op[0], containerId = (Integer) op[1];
            Fragment f = (Fragment) op[2];
            if (cmd == REMOVE) {
                if (mManager.mAdded.contains(f)) mRemoved.add(f);
                mManager.removeFragment(f);
                continue;
            }
            if (cmd == REPLACE)
                for (Fragment old : new ArrayList<>(mManager.mAdded))
                    if (old != f && old.mContainerId == containerId) {
                        mRemoved.add(old);
                        mManager.removeFragment(old);
                    }
            mManager.addFragment(f, containerId, (String) op[3]);
        }
        if (mAddToBackStack) mManager.mBackStack.add(this);
    }

    /** Undoes the operations when popped from the back stack. */
    void reverse() {
        for (Object[] op : mOps)
            if ((Integer) op[0] != REMOVE) mManager.removeFragment((Fragment) op[2]);
        for (Fragment f : mRemoved) mManager.addFragment(f, f.mContainerId, f.mTag);
    }
}
