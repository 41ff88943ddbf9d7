/*
 * Applies the component pair stored in EngineReadyListener whenever QcmMaker reports a visibility
 * change, ignoring the visibility flag itself. Until the engine promise delivers a pair, result is
 * null and nothing changes.
 */
package com.solrozo.qcm.engines;

import android.content.ComponentName;
import android.content.pm.PackageManager;

import androidx.core.util.Pair;

class ComponentStateListener implements QcmMaker.VisibilityListener {
    final EngineReadyListener listener;

    ComponentStateListener(EngineReadyListener listener) {
        this.listener = listener;
    }

    @Override
    public void onVisibilityChanged(boolean isVisibleComponent) {
        Pair<Class, Class> result = this.listener.result;
        // Enables the first component and disables the second one.
        if (result != null) {
            // Each side may be null independently; names combine the fixed package
            // com.solrozo.qcm.maker with the class's canonical name, and DONT_KILL_APP keeps the
            // running process alive.
            if (result.first != null)
                this.listener.process.maker.getPackageManager().setComponentEnabledSetting(new ComponentName("com.solrozo.qcm.maker", result.first.getCanonicalName()), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            if (result.second != null)
                this.listener.process.maker.getPackageManager().setComponentEnabledSetting(new ComponentName("com.solrozo.qcm.maker", result.second.getCanonicalName()), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        }
    }
}
