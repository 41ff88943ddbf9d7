package com.solrozo.qcm.monetizations.app.engines;

import android.content.Context;

import com.solrozo.qcm.monetizations.core.Licence;
import com.solrozo.qcm.monetizations.core.SecureStorage;

import java.util.Date;
import java.util.Objects;

import app.cache.BackgroundTask;
import app.core.AnalyticsProvider;
import app.promise.Task;
import async.AsyncTask;

/**
 * Redeems activation codes with the licence server. A code goes to the server with this device's
 * id and the app's package; the server answers with the licence, or refuses with a status code
 * (404 unknown code, 409 in use elsewhere, 410 expired, 403 for another app, 429 too many tries,
 * -3 not allowed) and its details. The answer settles the returned promise on the main thread.
 * <p>
 * Only the server's licence is stored. The server this build talks to is its local stand-in,
 * {@link LocalLicenceServer}, which knows no code and refuses every request.
 */
public class ActivationCodeManager {
    static ActivationCodeManager instance;
    LicenceServer server = new LocalLicenceServer();

    public static synchronized ActivationCodeManager getInstance() {
        if (instance == null) instance = new ActivationCodeManager();
        return instance;
    }

    static Context context() {
        return AnalyticsProvider.getAppContext();
    }

    /** This device's id, as the server records it. */
    public static String getDeviceId() {
        return SecureStorage.getDeviceId(context());
    }

    public static boolean isCurrentDevice(String deviceId) {
        return deviceId != null && Objects.equals(deviceId, getDeviceId());
    }

    /** Sends the code to the licence server; succeeds with the licence it gives. */
    public Task activate(final String code) {
        final String packageName = context() != null ? context().getPackageName() : null;
        final String deviceId = getDeviceId();
        return BackgroundTask.start(new AsyncTask<Licence>() {
            @Override
            protected Licence doInBackground(PromiseArgs args) throws Exception {
                return server.activate(code, deviceId, packageName);
            }
        });
    }

    public Task submit(String code) {
        return activate(code);
    }

    /**
     * Asks the licence server to confirm a licence (its code or registration token; null: the
     * licence registered to this device).
     */
    public Task verify(final String codeOrToken) {
        final String packageName = context() != null ? context().getPackageName() : null;
        final String deviceId = getDeviceId();
        return BackgroundTask.start(new AsyncTask<Licence>() {
            @Override
            protected Licence doInBackground(PromiseArgs args) throws Exception {
                return server.verify(codeOrToken, deviceId, packageName);
            }
        });
    }

    /** The licence server as this app talks to it. */
    interface LicenceServer {
        Licence activate(String code, String deviceId, String packageName) throws ActivationException;

        Licence verify(String codeOrToken, String deviceId, String packageName) throws ActivationException;
    }

    /** Local stand-in for the licence server: it knows no activation code and confirms no licence. */
    static class LocalLicenceServer implements LicenceServer {
        @Override
        public Licence activate(String code, String deviceId, String packageName) throws ActivationException {
            throw new ActivationException("Unknown activation code", 404, new CodeDetails(packageName, null, 0));
        }

        @Override
        public Licence verify(String codeOrToken, String deviceId, String packageName) throws ActivationException {
            throw new ActivationException("No licence is registered for this device", 404, new CodeDetails(packageName, null, 0));
        }
    }

    /** The licence server refused a code. */
    public static class ActivationException extends Exception {
        final int statusCode;
        final Object details;

        public ActivationException(String message, int statusCode, Object details) {
            super(message);
            this.statusCode = statusCode;
            this.details = details;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public int getCode() {
            return statusCode;
        }

        @SuppressWarnings("unchecked")
        public <T> T getPayload(Class<T> type) {
            return type != null && type.isInstance(details) ? (T) details : null;
        }

        public <T> T getDetails(Class<T> type) {
            return getPayload(type);
        }
    }

    /** What the server tells of a code: its app, its end, how long to wait before trying again. */
    public static class CodeDetails {
        final String packageName;
        final Date expirationDate;
        final long retryDelaySeconds;

        public CodeDetails(String packageName, Date expirationDate, long retryDelaySeconds) {
            this.packageName = packageName;
            this.expirationDate = expirationDate;
            this.retryDelaySeconds = retryDelaySeconds;
        }

        public String getPackageName() {
            return packageName;
        }

        public Date getExpirationDate() {
            return expirationDate;
        }

        public Date getExpiryDate() {
            return expirationDate;
        }

        public long getRetryDelay() {
            return retryDelaySeconds;
        }

        public long getRetryAfter() {
            return retryDelaySeconds;
        }
    }

    /** Where a code already in use was activated. */
    public static class ConflictDetails {
        final String deviceId;
        final String deviceName;
        final String packageName;
        final long time;

        public ConflictDetails(String deviceId, String deviceName, String packageName, long time) {
            this.deviceId = deviceId;
            this.deviceName = deviceName;
            this.packageName = packageName;
            this.time = time;
        }

        public String getDeviceId() {
            return deviceId;
        }

        public String getDeviceName() {
            return deviceName;
        }

        public String getPackageName() {
            return packageName;
        }

        public long getTime() {
            return time;
        }

        public long getActivationTime() {
            return time;
        }
    }
}
