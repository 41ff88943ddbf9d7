/*
 * Expands "${key}" placeholders in text into runtime values and resolves single keys for the
 * ValueDecoder contract. A key starting with "os.", "app.", "prefs." or "user." loses that prefix
 * and goes to the matching private lookup. Any other key is looked up in the callback map that
 * register fills. Lookups return Objects that become strings through toString, with null meaning
 * no value. Every key resolves to null until QcmMaker.getInstance() returns an instance.
 */
package com.solrozo.qcm.engines;

import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import app.analytics.AnalyticsTracker;
import app.analytics.AppUtils;

import com.quasatro.core.utils.ToolKits;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import codec.ValueDecoder;

import app.bootstrap.FeedbackManager;

import utils.StringUtils;

import app.core.AnalyticsProvider;

class TemplateResolver implements ValueDecoder {
    /**
     * Maps an unprefixed key to a Callable whose result, through toString, becomes that key's
     * value; raw types let any Callable be stored.
     */
    HashMap callbacks = new HashMap<>();

    /**
     * Returns app-level values for a key whose "app." prefix has been removed; short aliases such
     * as "lg" or "i_id" share a case with the long key, and unknown keys return null.
     */
    private Object appValue(String key) {
        switch (key) {
            case "language":
            case "lg":
                return QcmMaker.getInstance().getCurrentLocale().getLanguage();
            case "id":
                return QcmMaker.getInstance().getPackageName();
            case "instance_id":
            case "i_id":
                return Settings.Secure.getString(QcmMaker.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
            case "b_instance_id":
            case "b_i_id":
                return QcmMaker.getInstance().getInstallId();
            case "v_code":
            case "version_code":
                // The version code and name are fixed literals here and are not read from the
                // installed package.
                return 210;
            case "v_name":
            case "version_name":
                return "Apex.5.0.11";
            default:
                return null;
        }

    }

    /**
     * Returns device and clock values for a key whose "os." prefix has been removed, read at call
     * time.
     */
    private Object osValue(String key) {
        switch (key) {
            case "language":
            case "lg":
                return Locale.getDefault().getLanguage();
            case "date_time":
                return ToolKits.dateNowFormatted();
            case "api":
                return Build.VERSION.SDK_INT;
            case "date":
                return (new SimpleDateFormat("yyyy-MM-dd")).format(new Date());
            case "timestamp":
                return System.currentTimeMillis();
            default:
                // Any other key starting with "date" is a SimpleDateFormat pattern after that
                // prefix: "date_yyyy" formats with "yyyy" and "dateHH" with "HH"; an invalid
                // pattern throws, is printed, and gives null.
                if (key.startsWith("date_") || key.startsWith("date")) {
                    try {
                        String format = "";
                        if (key.startsWith("date_")) {
                            format = key.replaceFirst("date_", "");
                        } else {
                            format = key.replaceFirst("date", "");
                        }

                        SimpleDateFormat sdf = new SimpleDateFormat(format);
                        return sdf.format(new Date());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return null;
        }

    }

    /**
     * A key without a dot reads the default settings, and "name.pref" reads "pref" from the
     * settings named "name"; for "a.b.c" the third part is ignored and "b" is read from "a".
     */
    private Object prefsValue(String key) {
        if (key == null) {
            return null;
        }

        String[] parts = key.split("\\.");
        String xmlKey = null;
        String preferenceKey = null;
        if (parts.length == 1) {
            preferenceKey = parts[0];
            return QcmMaker.getInstance().getDefaultSettings().get(preferenceKey);
        } else if (parts.length >= 2) {
            xmlKey = parts[0];
            preferenceKey = parts[1];
            return QcmMaker.getInstance().getNamedSettings(xmlKey).get(preferenceKey);
        }

        // Reached only when split yields no parts, as for the key ".", which gives null.
        return null;

    }

    /**
     * Returns user, licence, usage and install values for a key whose "user." prefix has been
     * removed; the cases cover fixed keys only.
     */
    private Object userValue(String key) {
        AnalyticsTracker analytics = QcmMaker.getAnalytics();
        FeedbackManager userState = QcmMaker.getUserState();
        switch (key) {
            case "id":
                return QcmMaker.getIdSeed();
            case "dist":
                return "pro";
            case "has_licence":
                return QcmMaker.getInstance().isMonetizerEnabled();
            case "licence_sku":
                return QcmMaker.getInstance().getMonetizerSession().getLicenceSku();
            case "licence_type":
                return QcmMaker.getInstance().getMonetizerSession().getLicenceType();
            case "trial_id":
                return QcmMaker.getInstance().getMonetizer().getTrialId();
            case "trial_expired":
                return QcmMaker.getInstance().getMonetizer().isTrialExpired();

            case "has_another_dist":
                return QcmMaker.hasCompatibleSignature();
            case "has_both_dist":
                return QcmMaker.hasSameSignature();

            case "is_creator":
                return userState.hasEnoughUsage();
            case "is_player":
                return userState.hasEnoughCount();
            case "is_ratter":
                return userState.hasBlockedGplay();
            case "is_liker":
                return userState.isUsefulnessPositive();
            case "is_fbg_member":
                return userState.isFbkGpJoinPositive();
            case "is_fb_liker":
                return userState.isFbkLikePositive();
            case "use_level":
                return userState.getUseLevel();
            case "last_feedback":
                return userState.getLastFeedbackType();
            case "build_count":
                return analytics.totalBuildQaCount();
            case "qna_edited_count":
                return analytics.totalQnaEditionCount();
            case "qp_play_count":
                return analytics.quizPlayCount();
            case "play_session_count":
                return analytics.quizPlaySessionCount();
            case "creation_count":
                return analytics.qpEditionCount();
            case "max_question_per_creation":
                return analytics.maxQnaCount();
            case "last_communication_at":
                return analytics.communicationTime();

            case "country_code":
                return AppUtils.getCountryCode(QcmMaker.getInstance());
            case "fist_open_timestamp":
                return AnalyticsProvider.firstOpenTime();
            case "fist_open_date":
                // The date cases format a millisecond timestamp as yyyy-MM-dd in the default
                // locale.
                return (new SimpleDateFormat("yyyy-MM-dd")).format(new Date(AnalyticsProvider.firstOpenTime()));
            case "last_open_date":
                return (new SimpleDateFormat("yyyy-MM-dd")).format(new Date(AnalyticsProvider.lastOpenTime()));
            case "first_install_date":
                return (new SimpleDateFormat("yyyy-MM-dd")).format(new Date(QcmMaker.getLastModifiedTime()));
            case "last_update_date":
                return (new SimpleDateFormat("yyyy-MM-dd")).format(new Date(AnalyticsProvider.lastUpdateTime()));
            case "days_since_1st_open":
                // Whole days are truncated: 36 hours since first open gives 1.
                long delta = System.currentTimeMillis() - AnalyticsProvider.firstOpenTime();
                return TimeUnit.DAYS.convert(delta, TimeUnit.MILLISECONDS);
            case "days_since_1st_install":
                // Reuses the delta declared in the previous case, because every case of a switch
                // shares one scope.
                delta = System.currentTimeMillis() - QcmMaker.getLastModifiedTime();
                return TimeUnit.DAYS.convert(delta, TimeUnit.MILLISECONDS);

            case "first_install_date_time":
                return ToolKits.dateTimeFormatted(QcmMaker.getLastModifiedTime());
            case "fist_open_date_time":
                return ToolKits.dateTimeFormatted(AnalyticsProvider.firstOpenTime());
            case "last_open_date_time":
                return ToolKits.dateTimeFormatted(AnalyticsProvider.lastOpenTime());
            case "last_update_date_time":
                return ToolKits.dateTimeFormatted(AnalyticsProvider.lastUpdateTime());

            case "first_install_timestamp":
                return QcmMaker.getLastModifiedTime();
            case "last_open_timestamp":
                return AnalyticsProvider.lastOpenTime();
            case "last_update_timestamp":
                return AnalyticsProvider.lastUpdateTime();

            default:
                // Keys without their own case are read from the user properties, so their result
                // is whatever getProperty returns.
                return QcmMaker.getUserProperties().getProperty(key);

        }

    }

    /**
     * Returns the key's value as a string, or null for an empty key, an unknown key, a failed
     * callback or a missing QcmMaker instance.
     */
    public String resolve(String key) {
        QcmMaker instance = QcmMaker.getInstance();
        if (instance == null) {
            return null;
        }

        String value = null;
        String osSegment = "os.";
        String appSegment = "app.";
        String prefsSegment = "prefs.";
        String userSegment = "user.";

        if (TextUtils.isEmpty(key)) {
            return null;
        }

        // Prefixed keys are resolved by namespace; other keys fall back to registered callbacks.
        if (key.startsWith(osSegment)) {
            // Only the leading prefix is removed; the dot is escaped because replaceFirst takes a
            // regular expression.
            key = key.replaceFirst("os\\.", "");
            // A null lookup leaves value null, and callbacks only serve unprefixed keys.
            value = asString(osValue(key));
        } else if (key.startsWith(appSegment)) {
            key = key.replaceFirst("app\\.", "");
            value = asString(appValue(key));
        } else if (key.startsWith(prefsSegment)) {
            key = key.replaceFirst("prefs\\.", "");
            value = asString(prefsValue(key));
        } else if (key.startsWith(userSegment)) {
            key = key.replaceFirst("user\\.", "");
            value = asString(userValue(key));
        } else {
            // A callback exception is printed and leaves the value null, so a failing callback
            // looks like an unknown key.
            Callable callable = (Callable) callbacks.get(key);
            if (callable != null) {
                try {
                    Object callResult = callable.call();
                    if (callResult != null) {
                        value = callResult.toString();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return value;
    }

    private static String asString(Object result) {
        return result == null ? null : result.toString();
    }

    /**
     * Expects a String key; any other non-null object throws ClassCastException at the cast.
     */
    @Override
    public Object decode(Object encodedText) {
        return resolve((String) encodedText);
    }

    /**
     * Null or empty text is returned as it is; otherwise each placeholder is replaced with its
     * resolved value.
     */
    public String replacePlaceholders(CharSequence charSequence) {
        String templateText = charSequence != null ? charSequence.toString() : null;
        if (StringUtils.isEmpty(templateText)) {
            return templateText;
        }

        // Matches "${", then letters, digits, underscores and dots, then "}", so "${user.id}"
        // matches and "${a-b}" does not.
        Pattern pattern = Pattern.compile("\\$\\{[\\w\\.]*\\}");
        Matcher matcher = pattern.matcher(templateText);
        // The matcher scans the original text while templateText is rebuilt, and String.replace
        // swaps every copy of a placeholder at once.
        while (matcher.find()) {
            String currentText = matcher.group();
            try {
                // Stripping "${" and "}" turns "${os.api}" into the key "os.api"; a null value
                // makes replace throw NullPointerException, which is printed, so that placeholder
                // stays in the text.
                templateText = templateText.replace(currentText, this.resolve(currentText.replaceAll("^(\\$\\{)|(\\}$)", "")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return templateText;
    }

    /**
     * A later call with the same key replaces the earlier callback; keys with one of the four
     * prefixes are never read from this map.
     */
    public void register(String key, Callable callable) {
        callbacks.put(key, callable);
    }
}
