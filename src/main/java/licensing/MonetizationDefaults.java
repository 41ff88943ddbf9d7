package licensing;

/**
 * The licence recovery defaults under the name the activation code page uses (see
 * {@link LicensingSettings}).
 */
public class MonetizationDefaults extends LicensingSettings {
    static MonetizationDefaults defaults;

    public static synchronized MonetizationDefaults getInstance() {
        if (defaults == null) defaults = new MonetizationDefaults();
        return defaults;
    }
}
