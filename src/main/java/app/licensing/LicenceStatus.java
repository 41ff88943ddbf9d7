package app.licensing;

import com.solrozo.qcm.monetizations.core.Subscription;

import java.util.concurrent.TimeUnit;

/**
 * States of a licence read from its dates.
 */
public final class LicenceStatus {
    private LicenceStatus() {
    }

    /** The licence is still running and ends within three days (a lifetime licence never does). */
    public static boolean isExpiring(Subscription licence) {
        return licence != null && !licence.isLifetime() && !licence.isExpired()
                && licence.getRemaining(TimeUnit.DAYS) <= 3;
    }
}
