package text;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Locale helpers.
 */
public final class LocaleUtils {

    private LocaleUtils() {
    }

    /** A context whose resources are those of the locale. */
    public static Context withLocale(Context context, Locale locale) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }
}
