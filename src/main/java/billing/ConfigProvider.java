package billing;

import com.solrozo.qcm.monetizations.app.engines.Monetizer;

/**
 * Gives the builders of the reward configurations (how long a reward lasts, how often ads are
 * suggested) that the billing dialogs hand to a retried purchase or licence registration.
 */
public class ConfigProvider {
    private static ConfigProvider instance;

    public static synchronized ConfigProvider getInstance() {
        if (instance == null)
            instance = new ConfigProvider();
        return instance;
    }

    /** A builder starting from the default configuration. */
    public Monetizer.RewardConfiguration.Builder newBuilder() {
        return new Monetizer.RewardConfiguration.Builder();
    }
}
