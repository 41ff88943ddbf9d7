/*
 * Stand-in for androidx.fragment.app.FragmentActivity (androidx fragment, not served here): a
 * platform Activity that owns a FragmentManager and a Lifecycle, forwards its lifecycle, menus,
 * configuration changes, activity and permission results to its fragments, and creates the
 * fragments that its layouts declare with <fragment>. Only the members that the app calls.
 */
package androidx.fragment.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

public class FragmentActivity extends Activity implements LifecycleOwner {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    final FragmentManager mFragments = new FragmentManager(this, null);
    final LifecycleRegistry mLifecycle = new LifecycleRegistry(this);
    private final SparseArray<Fragment> mRequests = new SparseArray<>();
    private int mNextRequest;

    public FragmentManager getSupportFragmentManager() {
        return mFragments;
    }

    /** @deprecated as in androidx: called when a fragment is attached to this activity's manager. */
    @Deprecated
    public void onAttachFragment(Fragment fragment) {
    }

    @Override
    public Lifecycle getLifecycle() {
        return mLifecycle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
        // Fragments are not restored from savedInstanceState in this stub; androidx re-creates the
        // fragments saved in it before moving them to CREATED.
        mFragments.moveTo(Fragment.CREATED);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mFragments.mStateSaved = false;
        mFragments.executePendingTransactions();
        mFragments.moveTo(Fragment.VIEW_CREATED);
        mFragments.moveTo(Fragment.STARTED);
        mLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        onResumeFragments();
    }

    /** The fragments are resumed here, after the activity (subclasses call super). */
    protected void onResumeFragments() {
        mFragments.executePendingTransactions();
        mLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
        mFragments.moveTo(Fragment.RESUMED);
    }

    @Override
    protected void onPause() {
        mFragments.moveTo(Fragment.STARTED);
        mLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Fragment state is not written into outState here, so none of it survives re-creation,
        // whereas androidx stores its fragments' state in this Bundle.
        mFragments.dispatchSaveInstanceState();
    }

    @Override
    protected void onStop() {
        mFragments.moveTo(Fragment.VIEW_CREATED);
        mLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mFragments.moveTo(Fragment.INITIALIZING);
        mLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mFragments.dispatchConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        if (!mFragments.popBackStackImmediate()) super.onBackPressed();
    }

    // ---- options menu: the activity's items, then those of its fragments ----

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        boolean show = super.onCreatePanelMenu(featureId, menu);
        if (featureId == Window.FEATURE_OPTIONS_PANEL) show |= mFragments.dispatchCreateOptionsMenu(menu, getMenuInflater());
        return show;
    }

    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        boolean show = super.onPreparePanel(featureId, view, menu);
        if (featureId == Window.FEATURE_OPTIONS_PANEL) show |= mFragments.dispatchPrepareOptionsMenu(menu);
        return show;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (super.onMenuItemSelected(featureId, item)) return true;
        return featureId == Window.FEATURE_OPTIONS_PANEL && mFragments.dispatchOptionsItemSelected(item);
    }

    // ---- results for fragments: the request code carries the fragment's slot in its high bits ----

    void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode) {
        if (requestCode == -1) {
            startActivityForResult(intent, -1);
            return;
        }
        // A requestCode wider than 16 bits loses its high bits silently here, whereas androidx
        // throws IllegalArgumentException; slot 3 with code 7 gives 3<<16 + 7 = 196615, split back
        // into 3 and 7 on the result.
        startActivityForResult(intent, (slot(fragment) << 16) + (requestCode & 0xffff));
    }

    void requestPermissionsFromFragment(Fragment fragment, String[] permissions, int requestCode) {
        requestPermissions(permissions, (slot(fragment) << 16) + (requestCode & 0xffff));
    }

    private int slot(Fragment fragment) {
        mRequests.put(++mNextRequest, fragment);
        return mNextRequest;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Fragment f = mRequests.get(requestCode >> 16);
        if (f == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        mRequests.remove(requestCode >> 16);
        f.onActivityResult(requestCode & 0xffff, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Fragment f = mRequests.get(requestCode >> 16);
        if (f == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        mRequests.remove(requestCode >> 16);
        f.onRequestPermissionsResult(requestCode & 0xffff, permissions, grantResults);
    }

    // ---- <fragment android:name="..." android:id="..."/> in layouts ----

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        if (!"fragment".equals(name)) return super.onCreateView(parent, name, context, attrs);
        String cls = attrs.getAttributeValue(null, "class");
        if (cls == null) cls = attrs.getAttributeValue(ANDROID_NS, "name");
        int id = attrs.getAttributeResourceValue(ANDROID_NS, "id", 0);
        String tag = attrs.getAttributeValue(ANDROID_NS, "tag");
        // With neither id nor tag the lookup finds nothing, so each inflation makes a new
        // fragment; androidx throws IllegalArgumentException unless the tag has an id, a tag or a
        // parent with an id.
        Fragment f = id != 0 ? mFragments.findFragmentById(id) : mFragments.findFragmentByTag(tag);
        if (f == null) {
            try {
                f = (Fragment) getClassLoader().loadClass(cls).getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Unable to instantiate fragment " + cls, e);
            }
            f.mFromLayout = true;
            f.mFragmentId = id;
            f.mContainerId = parent != null ? parent.getId() : 0;
            f.mTag = tag;
            f.mAdded = true;
            f.mFragmentManager = mFragments;
            mFragments.mAdded.add(f);
            f.performAttach(this, mFragments);
            f.performCreate();
            f.performCreateView(parent instanceof android.view.ViewGroup ? (android.view.ViewGroup) parent : null, false);
            f.mState = Fragment.VIEW_CREATED;
            if (mFragments.mCurState > Fragment.VIEW_CREATED) mFragments.moveToState(f, mFragments.mCurState);
        }
        if (f.mView == null) throw new IllegalStateException("Fragment " + cls + " did not create a view.");
        if (id != 0) f.mView.setId(id);
        if (f.mView.getTag() == null) f.mView.setTag(tag);
        return f.mView;
    }
}
