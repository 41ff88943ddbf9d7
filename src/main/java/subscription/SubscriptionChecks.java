package subscription;

import com.solrozo.qcm.monetizations.core.Subscription;

import java.util.Objects;

/**
 * Checks on a licence (Subscription) that may be null.
 */
public final class SubscriptionChecks {
    private SubscriptionChecks() {
    }

    /** A licence that still runs: not expired, or in its grace period. */
    public static boolean isValid(Subscription subscription) {
        return subscription != null && (!subscription.isExpired() || subscription.isInGrace());
    }

    public static boolean isInGrace(Subscription subscription) {
        return subscription != null && subscription.isInGrace();
    }

    public static boolean isTrial(Subscription subscription) {
        return subscription != null && Objects.equals(Subscription.TYPE_TRIAL, subscription.type);
    }

    /** No paid licence: none at all, or the trial one. */
    public static boolean isFree(Subscription subscription) {
        return subscription == null || isTrial(subscription);
    }
}
