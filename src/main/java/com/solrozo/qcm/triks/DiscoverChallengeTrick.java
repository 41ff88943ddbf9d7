/*
 * Extends BaseTrick with an empty body in every override, so triggering, resetting, activity
 * results and each activity lifecycle hook leave all state and UI unchanged.
 */
package com.solrozo.qcm.triks;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.qmaker.core.uis.Tricks.BaseTrick;

public class DiscoverChallengeTrick extends BaseTrick {


    @Override
    public void onReset() {

    }

    /**
     * The data argument is the Bundle from com.quasatro.core.utils, not the android.os.Bundle that
     * onActivitySaveInstanceState receives below, so a caller must pass that type.
     */
    @Override
    protected void onTriggered(@NonNull Activity activity, @Nullable View from, @Nullable com.quasatro.core.utils.Bundle data) {

    }

    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {

    }

    @Override
    protected void onActivityStarted(@NonNull Activity activity) {

    }

    @Override
    protected void onActivityStopped(@NonNull Activity activity) {

    }

    @Override
    protected void onActivitySaveInstanceState(@NonNull Activity activity, @Nullable Bundle outState) {

    }

    @Override
    protected void onActivityResumed(@NonNull Activity activity) {

    }

    @Override
    protected void onActivityPaused(@NonNull Activity activity) {

    }

    @Override
    protected void onActivityDestroyed(@NonNull Activity activity) {

    }
}
