package licensing;

import com.solrozo.qcm.monetizations.app.engines.Monetizer;

/**
 * Defaults of the licence recovery: how long a licence the server could not confirm may still run
 * (the "licenceRetryDuration" monetization setting, in ms; -1 when not set: not at all).
 */
public class LicensingSettings {
    static LicensingSettings instance;

    public static synchronized LicensingSettings getInstance() {
        if (instance == null) instance = new LicensingSettings();
        return instance;
    }

    long defaultDuration() {
        return Monetizer.getConfig().getLong("licenceRetryDuration", -1L);
    }

    public Monetizer.RetryOptions.Builder newRetryOptionsBuilder() {
        return new Monetizer.RetryOptions.Builder().setDuration(defaultDuration());
    }

    public Monetizer.Options.Builder newOptionsBuilder() {
        return new Monetizer.Options.Builder().setDuration(defaultDuration());
    }
}
