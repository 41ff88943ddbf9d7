/*
 * Registers as an editor launch interceptor when attached to the monetization manager, and offers
 * launches that target EditorActivity to monetization handlers via emit(). When a handler accepts,
 * the launch is held; once the hook runs on the current activity's class, a toast is shown and the
 * request proceeds.
 */
package com.solrozo.qcm.monetizations.app.engines;

import android.app.Activity;
import android.app.Application;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.resources.ResourceIds;

import com.android.qmaker.core.app.editor.EditorLauncher;
import com.android.quasatro.core.uis.views.ToastUtils;
import com.android.qmaker.creator.activities.EditorActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.core.MonetizationManager;

import app.events.ActivityHooks;

public class EditorLaunchAdCondition extends MonetizationManager.ManagerModule implements EditorLauncher.LaunchInterceptor {

    public static String editorLaunchedEvent = "editor_launched";

    @Override
    public boolean onInterceptLaunch(final EditorLauncher.LaunchEvent e) {
        final FragmentActivity activity = (FragmentActivity) QcmMaker.getInstance().getLastActivityIgnoringClass(FragmentActivity.class);
        // All three checks must pass. Returning true tells the launcher that the request was taken
        // over and that proceed() is called later, while false lets it launch normally.
        if (activity != null && e.getRequest().getTargetClass() == EditorActivity.class && emit(activity, editorLaunchedEvent, e)) {
            ActivityHooks.runOnActivity(QcmMaker.getInstance(), activity.getClass(), new ActivityHooks.RunCallback() {
                @Override
                public void onRun(Activity host, int reason) {
                    ToastUtils.makeToastFromResource(activity, ResourceIds.message_editor_launch, Toast.LENGTH_SHORT).show();
                    e.getRequest().proceed();
                }
            }, ActivityHooks.DEFAULT_MODE);
            return true;
        }
        return false;
    }

    @Override
    public void onAttach(MonetizationManager manager, Application application) {
        EditorLauncher.addInterceptor(this, 1);
    }
}
