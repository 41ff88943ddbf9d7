package services;

import com.solrozo.qcm.monetizations.app.engines.Monetizer;

/**
 * The user's right to the premium features: a licence (paid or trial) is running.
 */
public class Entitlement {

    public boolean isActive() {
        return Monetizer.isPremiumActive();
    }
}
