package install;

import java.util.concurrent.TimeUnit;

import app.core.AnalyticsProvider;

/**
 * How long ago the app was installed.
 */
public final class InstallInfo {

    private InstallInfo() {
    }

    /** The time since the app was installed, in the unit given. */
    public static long getInstallAge(TimeUnit unit) {
        return unit.convert(Math.max(0, System.currentTimeMillis() - AnalyticsProvider.getInstallTime()), TimeUnit.MILLISECONDS);
    }

    public static long elapsedSinceInstall(TimeUnit unit) {
        return getInstallAge(unit);
    }
}
