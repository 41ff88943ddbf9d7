/*
 * Turns register-licence URIs into licence activations once the engine is ready, sending
 * activation failures to LicenceErrorCallback for a retry dialog.
 */
package com.solrozo.qcm.engines;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.monetizations.core.Subscription;

import java.util.List;
import java.util.Objects;

import app.promise.Task2;
import utils.BundleUtils;

class LicenceUriHandler implements BundleUtils.UriHandler {
    final QcmMaker maker;

    LicenceUriHandler(QcmMaker maker) {
        this.maker = maker;
    }

    /**
     * The engine-ready value is ignored; activation starts only after ensureEngineReady resolves.
     */
    private void registerLicence(String subId, String token, String source, Void obj) {
        Task2<Subscription> task = Monetizer.activateLicence(subId, token, source);
        task.error(new LicenceErrorCallback( LicenceUriHandler.this, subId, token, source));
    }

    @Override
    public boolean handleLicenceUri(Context c, Uri data, Intent intent) {
        String host = data.getAuthority();
        if (Objects.equals(host, "register-licence")) {
            List<String> pathSegments = data.getPathSegments();
            if (pathSegments != null && !pathSegments.isEmpty()) {
                String subId = pathSegments.get(0);
                String token = pathSegments.size() > 1 ? pathSegments.get(1) : null;
                String source = pathSegments.size() > 2 ? pathSegments.get(2) : null;
                maker.ensureEngineReady().then(value -> registerLicence(subId, token, source, (Void) value));
            }
            return true;
        }
        return false;
    }
}
