/*
 * Holds a remotely delivered configuration as a key-value Bundle and answers questions about this
 * build from it: whether its version is disallowed, expired or outdated, whether access is denied,
 * which ping request applies, and where to download or promote the app. The version, settings,
 * download and promotion getters share one lookup: a flat key first, then the entry for
 * "com.solrozo.qcm.maker" inside a companion bundle key, with the found value written back under
 * the flat key and cached in a volatile field. Ban and ping entries are chosen by matching each
 * entry's targeting fields against the current install, user, locale and user properties.
 * prepare() clears the field caches through reset() and then preloads the version and ban lookups.
 */
package com.solrozo.qcm.entities;

import android.net.Uri;

import com.android.qmaker.core.entities.User;
import com.solrozo.qcm.engines.QcmMaker;
import com.google.gson.reflect.TypeToken;
import com.quasatro.core.utils.Bundle;
import com.quasatro.core.utils.ToolKits;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import json.JsonMapper;

import hashing.Hasher;

import utils.StringUtils;

import org.json.JSONObject;

import app.core.AnalyticsProvider;

import userprops.UserPropertyStore;

/**
 * Values written back with put stay in the inherited map, and reset() does not remove them, so a
 * later lookup after reset() still finds the flat key and skips the companion bundle.
 */
public class RemoteConfiguration extends Bundle {

    public static final String KEY_DIST_DEFAULT_SETTINGS = "defaultSettings";

    public static final String KEY_DIST_DISALLOWED_VERSIONS = "disallowedVersions";

    public static final String KEY_DIST_APK_DOWNLOAD_URI = "apkDownloadUri";

    public static final String KEY_DIST_PROMOTED_APP_ON_SHARE_ACTION = "promotedAppOnShareAction";

    /**
     * Pattern used by VersionInfo to parse publishedAt and issueResolutionDueAt into dates.
     */
    static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    public static final String KEY_PING_REQUEST = "pingRequest";

    public static final String KEY_PING_REQUEST_BUNDLE = "pingRequests";

    public static final String KEY_ACCESS_DENIED = "accessDenied";

    public static final String KEY_ACCESS_DENIED_BUNDLE = "deniedAccesses";

    public static final String KEY_BAN_INFO = "banInfo";

    public static final String KEY_MIN_ALLOWED_VERSION = "minAllowedVersion";

    public static final String KEY_MIN_ALLOWED_VERSION_BUNDLE = "minAllowedVersionsBundle";

    public static final String KEY_LAST_VERSION = "lastVersion";

    public static final String KEY_LAST_VERSION_BUNDLE = "lastVersionsBundle";

    /**
     * This key and the next hold computed booleans written by isOnDisallowedVersion and
     * _isVersionExpired; once present, both methods return the stored flag without recomputing,
     * even after reset().
     */
    public static final String KEY_IS_DISALLOWED_VERSION = "isDisallowedVersion";

    public static final String KEY_IS_EXPIRED_VERSION = "isExpiredVersion";

    public static final String KEY_APK_DOWNLOAD_URI_BUNDLE = "apkDownloadUrisBundle";

    public static final String KEY_DISALLOWED_VERSIONS_BUNDLE = "disallowedVersionsBundle";

    public static final String KEY_DEFAULT_SETTINGS_BUNDLE = "defaultSettingsBundle";

    public static final String KEY_PROMOTED_APP_ON_SHARE_ACTION_BUNDLE = "promotedAppOnShareActionBundle";

    /**
     * Written by getRequestedPingInfo after a search; false makes later calls return null at once,
     * and an absent key lets the search run.
     */
    public static final String KEY_HAS_PING_REQUEST = "hasPingRequest";

    /**
     * Cached result of getBanInfo; null covers both "not looked up yet" and "nothing matched",
     * which KEY_ACCESS_DENIED tells apart.
     */
    BanInfo banInfo;

    volatile Bundle defaultSettings;

    volatile VersionInfo minAllowedAppVersionInfo;

    volatile List<VersionInfo> disallowedVersionInfos;

    volatile VersionInfo lastVersionInfo;

    volatile PingRequestInfo pingRequestInfo;

    /**
     * Becomes true only at the end of prepare() and false again in reset().
     */
    volatile boolean isPrepared = false;

    /**
     * Prefers the flat key, then the package entry of the download bundle; only a non-empty result
     * is written back, so an empty one is searched again on the next call.
     */
    public String getApkDownloadUriString() {
        String uriString = getString(KEY_DIST_APK_DOWNLOAD_URI);
        if (!StringUtils.isEmpty(uriString))
            return uriString;

        Bundle assetsDownloadUriBundle = getApkDownloadUriBundle();
        uriString = assetsDownloadUriBundle.getString("com.solrozo.qcm.maker");
        if (!StringUtils.isEmpty(uriString))
            put(KEY_DIST_APK_DOWNLOAD_URI, uriString);
        return uriString;
    }

    public Uri getRawApkDownloadUri() {
        return getRawApkDownloadUri(null);
    }

    public String getSharePromotedDistributionPackageName() {
        return getSharePromotedDistributionPackageName(null);
    }

    /**
     * Any exception from lookup or parsing is swallowed and gives null, as does an empty string
     * after the default has been applied.
     */
    public Uri getRawApkDownloadUri(String defaultUriString) {
        try {
            String uriString = getApkDownloadUriString(defaultUriString);
            if (!StringUtils.isEmpty(uriString))
                return Uri.parse(uriString);
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /**
     * Same two-step lookup as the download URI, but the caller's default is applied only to the
     * returned value and is never stored.
     */
    public String getSharePromotedDistributionPackageName(String defaultSharePromotedActionApkPackageName) {
        String sharePromotedActionApkPackageName = getString(KEY_DIST_PROMOTED_APP_ON_SHARE_ACTION);

        if (StringUtils.isEmpty(sharePromotedActionApkPackageName)) {
            sharePromotedActionApkPackageName = get(KEY_PROMOTED_APP_ON_SHARE_ACTION_BUNDLE, Bundle.class).getString("com.solrozo.qcm.maker");
            if (!StringUtils.isEmpty(sharePromotedActionApkPackageName))
                put(KEY_DIST_PROMOTED_APP_ON_SHARE_ACTION, sharePromotedActionApkPackageName);
        }

        return !StringUtils.isEmpty(sharePromotedActionApkPackageName) ? sharePromotedActionApkPackageName : defaultSharePromotedActionApkPackageName;
    }

    public String getApkDownloadUriString(String defaultUriString) {
        String uriString = getApkDownloadUriString();
        return StringUtils.isEmpty(uriString) ? defaultUriString : uriString;
    }

    /**
     * Order of precedence: a stored flag wins; else the minimum allowed version decides and its
     * result is stored; else the caller's default is returned without being stored, so it may
     * change between calls.
     */
    private boolean _isVersionExpired(boolean defaultValue) {
        if (containsKey(KEY_IS_EXPIRED_VERSION))
            return getBoolean(KEY_IS_EXPIRED_VERSION, defaultValue);

        VersionInfo allowedVersionInfo = getMinAllowedVersionInfo();
        if (allowedVersionInfo != null) {
            // 210: version code of this build
            defaultValue = 210 < allowedVersionInfo.versionCode;
            put(KEY_IS_EXPIRED_VERSION, defaultValue);
        }

        return defaultValue;
    }

    /**
     * Builds the object by JSON mapping; none of the volatile caches are filled until a getter or
     * prepare() runs.
     */
    public static RemoteConfiguration fromJson(String jsonString) {
        return new JsonMapper().fromJson(jsonString, RemoteConfiguration.class);
    }

    private Bundle getApkDownloadUriBundle() {
        return get(KEY_APK_DOWNLOAD_URI_BUNDLE, Bundle.class);
    }

    /**
     * Every non-empty targeting field of the request must match the current environment; empty or
     * null fields are ignored.
     */
    private boolean isRemoteRequestInfoMatch(RemoteRequest requestInfo) {
        QcmMaker app = QcmMaker.getInstance();

        User user = AnalyticsProvider.getCurrentUser();
        String emailHash = null;

        // The user's e-mail bytes are hashed so they can be compared with the request's emailHash;
        // on failure the hash stays null, so a request carrying emailHash then cannot match.
        if (user != null && user.getEmail() != null) {
            try {
                emailHash = Hasher.hash(user.getEmail().getBytes());
            } catch (Exception e) {
                emailHash = null;
            }
        }

        // Starts false and is only set to true by the instanceId check, while every later check
        // ANDs into it, so a request with an empty instanceId never matches.
        boolean compatible = false;

        if (!StringUtils.isEmpty(requestInfo.instanceId))
            compatible = Objects.equals(requestInfo.instanceId, app.getInstanceId());

        if (!StringUtils.isEmpty(requestInfo.baseInstanceId))
            compatible &= Objects.equals(requestInfo.baseInstanceId, app.getInstallId());

        if (!StringUtils.isEmpty(requestInfo.emailHash))
            compatible &= Objects.equals(requestInfo.emailHash, emailHash);

        // Language compares case-insensitively, so "FR" matches a locale whose language is "fr".
        if (!StringUtils.isEmpty(requestInfo.language))
            compatible &= Objects.equals(requestInfo.language.toLowerCase(), app.getCurrentLocale().getLanguage().toLowerCase());

        // Each listed property must equal the stored user property as a string; the first mismatch
        // stops the loop, and a property the user lacks compares as null and fails.
        if (requestInfo.userProperties != null && requestInfo.userProperties.isNotEmpty()) {
            UserPropertyStore userProps = QcmMaker.getUserProperties();

            boolean allMatch = true;
            for (String key : requestInfo.userProperties.keySet()) {
                if (!Objects.equals(userProps.getProperty(key), requestInfo.userProperties.getString(key))) {
                    allMatch = false;
                    break;
                }
            }

            compatible &= allMatch;
        }

        // A positive maximum matches only builds below it: 211 matches 210, whereas 210 does not;
        // zero or negative disables this check.
        if (requestInfo.getMaxAllowedVersionCode() > 0)
            compatible &= 210 < requestInfo.getMaxAllowedVersionCode();

        return compatible;
    }

    public static final String KEY_ALTERNATIVE_ACTIVATION_CODE_SHOP = "alternativeActivationCodeShop";

    /** The shop offered beside the store's activation code packs; disabled when none is configured. */
    public AlternativeActivationCodeShop getAlternativeActivationCodeShop() {
        // When nothing is configured, a fresh instance is returned whose enabled flag is false and
        // whose condition arrays are empty, so no condition is ever included.
        AlternativeActivationCodeShop shop = get(KEY_ALTERNATIVE_ACTIVATION_CODE_SHOP, AlternativeActivationCodeShop.class);
        return shop != null ? shop : new AlternativeActivationCodeShop();
    }

    public BanInfo getBanInfo() {
        if (banInfo != null)
            return banInfo;
        // An absent KEY_ACCESS_DENIED reads as true so the search runs; a stored false returns
        // null without searching.
        if (!getBoolean(KEY_ACCESS_DENIED, true))
            return null;

        banInfo = get(KEY_BAN_INFO, BanInfo.class);
        if (banInfo != null)
            return banInfo;

        // Candidate bans are a list, of which the first one that matches this install wins.
        List<BanInfo> requestedPingInfoList = (List<BanInfo>) get(KEY_ACCESS_DENIED_BUNDLE, new TypeToken<List<BanInfo>>() {
        }.getType());

        if (requestedPingInfoList == null || requestedPingInfoList.isEmpty())
            return null;

        banInfo = null;

        for (BanInfo info : requestedPingInfoList) {
            // The assignment inside the condition keeps the current entry while testing it; the
            // else branch clears it, so banInfo ends as either the first match or null.
            if (isRemoteRequestInfoMatch(banInfo = info)) {
                break;
            } else
                banInfo = null;
        }

        // The outcome is stored as a flag, so isAccessDenied and later getBanInfo calls can answer
        // without matching again.
        put(KEY_ACCESS_DENIED, banInfo != null);
        if (banInfo == null)
            return null;

        // The match is also stored under KEY_BAN_INFO, so after reset() the flat key is read
        // instead of repeating the search.
        this.put(KEY_BAN_INFO, this.banInfo);
        return this.banInfo;
    }

    public Bundle getDefaultSettings() {
        if (defaultSettings != null)
            return defaultSettings;

        defaultSettings = get(KEY_DIST_DEFAULT_SETTINGS, Bundle.class);
        if (defaultSettings != null)
            return defaultSettings;

        Bundle bundle = get(KEY_DEFAULT_SETTINGS_BUNDLE, Bundle.class);
        // The per-app settings are taken from the entry keyed by the package string inside the
        // settings bundle, then stored under the flat key.
        defaultSettings = bundle.get("com.solrozo.qcm.maker", Bundle.class);

        put(KEY_DIST_DEFAULT_SETTINGS, defaultSettings);
        return defaultSettings;
    }

    public List<VersionInfo> getDisallowedVersionInfos() {
        if (disallowedVersionInfos != null)
            return disallowedVersionInfos;

        // The flat key holds VersionInfo objects directly, while the companion bundle holds
        // per-app Bundle lists that are converted one by one below.
        disallowedVersionInfos = (List<VersionInfo>) get(KEY_DIST_DISALLOWED_VERSIONS, new TypeToken<List<VersionInfo>>() {
        }.getType());
        if (disallowedVersionInfos != null)
            return disallowedVersionInfos;

        TypeToken<List<Bundle>> typeToken = new TypeToken<List<Bundle>>() {
        };
        Bundle disallowedVersionsBundle = get(KEY_DISALLOWED_VERSIONS_BUNDLE, Bundle.class);
        List<Bundle> bundleApps = (List<Bundle>) disallowedVersionsBundle.get("com.solrozo.qcm.maker", typeToken.getType());

        List<VersionInfo> infos = new ArrayList<>();
        for (Bundle obj : bundleApps)
            infos.add(obj.as(VersionInfo.class));

        disallowedVersionInfos = infos;

        // The converted list is stored under the flat key, so a later call after reset() reads it
        // back without conversion.
        put(KEY_DIST_DISALLOWED_VERSIONS, disallowedVersionInfos);
        return infos;
    }

    /**
     * Hashes the JSON text of the value under key, giving 0 when it is absent; equal JSON always
     * gives equal values, so two configurations can be compared entry by entry.
     */
    public int getHashCode(String key) {
        final Object obj = get(key);
        if (obj == null)
            return 0;
        return new JsonMapper().toJson(obj).hashCode();
    }

    public VersionInfo getLastReleaseVersionInfo() {
        if (lastVersionInfo != null)
            return lastVersionInfo;

        lastVersionInfo = get(KEY_LAST_VERSION, VersionInfo.class);
        if (lastVersionInfo != null)
            return lastVersionInfo;

        Bundle lastVersionBundle = get(KEY_LAST_VERSION_BUNDLE, Bundle.class);
        // Taken from the per-app entry in the last-version bundle and then stored under the flat
        // key for later lookups.
        this.lastVersionInfo = lastVersionBundle.get("com.solrozo.qcm.maker", VersionInfo.class);

        this.put(KEY_LAST_VERSION, this.lastVersionInfo);
        return this.lastVersionInfo;
    }

    public VersionInfo getMinAllowedVersionInfo() {
        if (minAllowedAppVersionInfo != null)
            return minAllowedAppVersionInfo;

        minAllowedAppVersionInfo = get(KEY_MIN_ALLOWED_VERSION, VersionInfo.class);
        if (minAllowedAppVersionInfo != null)
            return minAllowedAppVersionInfo;

        Bundle bundle = get(KEY_MIN_ALLOWED_VERSION_BUNDLE, Bundle.class);
        // Taken from the per-app entry in the minimum-version bundle and then stored under the
        // flat key; _isVersionExpired depends on this result.
        minAllowedAppVersionInfo = bundle.get("com.solrozo.qcm.maker", VersionInfo.class);

        this.put(KEY_MIN_ALLOWED_VERSION, minAllowedAppVersionInfo);
        return minAllowedAppVersionInfo;
    }

    /**
     * Follows the same search-and-store steps as getBanInfo, using KEY_HAS_PING_REQUEST as its
     * flag; prepare() does not preload it, so the first call does the matching.
     */
    public PingRequestInfo getRequestedPingInfo() {
        if (pingRequestInfo != null)
            return pingRequestInfo;
        if (!getBoolean(KEY_HAS_PING_REQUEST, true))
            return null;

        pingRequestInfo = get(KEY_PING_REQUEST, PingRequestInfo.class);
        if (pingRequestInfo != null)
            return pingRequestInfo;

        List<PingRequestInfo> requestedPingInfoList = (List<PingRequestInfo>) get(KEY_PING_REQUEST_BUNDLE, new TypeToken<List<PingRequestInfo>>() {
        }.getType());

        if (requestedPingInfoList == null || requestedPingInfoList.isEmpty())
            return null;

        pingRequestInfo = null;

        for (PingRequestInfo info : requestedPingInfoList) {
            if (isRemoteRequestInfoMatch(pingRequestInfo = info)) {
                break;
            } else
                pingRequestInfo = null;
        }

        put(KEY_HAS_PING_REQUEST, pingRequestInfo != null);
        if (pingRequestInfo == null)
            return null;

        put(KEY_PING_REQUEST, pingRequestInfo);
        return pingRequestInfo;
    }

    /**
     * A stored flag answers directly; otherwise getBanInfo runs its search, which also stores the
     * flag.
     */
    public boolean isAccessDenied() {
        if (containsKey(KEY_ACCESS_DENIED))
            return getBoolean(KEY_ACCESS_DENIED, false);

        return getBanInfo() != null;
    }

    public boolean isOnDisallowedVersion() {
        if (containsKey(KEY_IS_DISALLOWED_VERSION))
            return getBoolean(KEY_IS_DISALLOWED_VERSION);

        boolean isCurrentVersionDisallowed = false;

        for (VersionInfo info : getDisallowedVersionInfos()) {
            // The assignment records whether this entry's versionCode equals 210 and stops at the
            // first equal one; the result is stored, so it is computed once per map.
            if ((isCurrentVersionDisallowed = 210 == info.versionCode)) {
                break;
            }
        }

        put(KEY_IS_DISALLOWED_VERSION, isCurrentVersionDisallowed);
        return isCurrentVersionDisallowed;
    }

    public boolean isPrepared() {
        return isPrepared;
    }

    /**
     * The default passed to _isVersionExpired comes from the distance between now and the release
     * time, but a stored flag or a known minimum version overrides it.
     */
    public boolean isProbablyExpiredVersion() {

        // build time of this release, in milliseconds
        long releaseDate = 1709807349877L;
        long now = System.currentTimeMillis();

        long diff = now - releaseDate;
        // The absolute difference is converted to whole days, truncating, so 47 hours counts as 1
        // day.
        long diffDays = TimeUnit.DAYS.convert(Math.abs(diff), TimeUnit.MILLISECONDS);

        // True when the clock is at least 2 days before the release time or at least 365 days
        // after it; for example, 400 days after gives true, 10 days after gives false.
        return _isVersionExpired(diff < 0 && diffDays >= 2 || diffDays >= 365);
    }

    public boolean isUpToDate() {
        VersionInfo releaseInfo = getLastReleaseVersionInfo();
        // Missing release info counts as up to date; a last release with versionCode 212 gives
        // false, 210 gives true.
        return releaseInfo == null || 210 >= releaseInfo.versionCode;
    }

    public boolean isVersionExpired() {
        return _isVersionExpired(false);
    }

    /**
     * Returns the first disallowed entry whose versionCode is 210, giving access to its message
     * and dates, or null when none has that code.
     */
    public VersionInfo lookUpCurrentReleaseDisallowingInfo() {
        for (VersionInfo info : getDisallowedVersionInfos()) {
            if (210 == info.versionCode)
                return info;
        }

        return null;
    }

    public void prepare() {
        // reset() runs first so every lookup below reads the map again instead of stale caches.
        reset();

        // These calls only fill caches and stored flags; their return values are dropped.
        isOnDisallowedVersion();
        getMinAllowedVersionInfo();
        getLastReleaseVersionInfo();
        getBanInfo();

        isPrepared = true;
    }

    public void reset() {
        isPrepared = false;

        banInfo = null;
        defaultSettings = null;
        minAllowedAppVersionInfo = null;
        lastVersionInfo = null;
        pingRequestInfo = null;
        disallowedVersionInfos = null;
    }

    /**
     * Overrides the stored flag directly; getBanInfo and isAccessDenied read it before searching.
     */
    public void setAccessDenied(boolean accessDenied) {
        put(KEY_ACCESS_DENIED, accessDenied);
    }

    public void setDefaultSettings(Bundle defaultSettings) {
        this.defaultSettings = defaultSettings;
        if (defaultSettings != null)
            put(KEY_DIST_DEFAULT_SETTINGS, defaultSettings.toString());
        else
            remove(KEY_DIST_DEFAULT_SETTINGS);
    }

    /**
     * Builds the JSON object from toString(); any parse failure returns null rather than throwing.
     */
    @Override
    public JSONObject toJson() {
        try {
            return new JSONObject(toString());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Targeting fields shared by ban and ping entries; isRemoteRequestInfoMatch reads them
     * directly.
     */
    static class RemoteRequest {

        String id;

        /**
         * Zero disables the version check in matching; a positive value limits matching to builds
         * below it.
         */
        int maxAllowedVersionCode;
        Bundle userProperties = new Bundle();
        String packageName;
        String baseInstanceId;
        String language;
        String instanceId;
        String emailHash;

        public String getBaseInstanceId() {
            return baseInstanceId;
        }

        public String getEmailHash() {
            return emailHash;
        }

        public String getId() {
            return id;
        }

        public String getInstanceId() {
            return instanceId;
        }

        public String getLanguage() {
            return language;
        }

        public int getMaxAllowedVersionCode() {
            return maxAllowedVersionCode;
        }

        public String getPackageName() {
            return packageName;
        }

        public Bundle getUserProperties() {
            return userProperties;
        }
    }

    public static class PingRequestInfo extends RemoteRequest {

        /**
         * Interval and environment variable names are only carried here for callers; matching
         * ignores them.
         */
        long periodicityTimeIntervalMillis;

        List<String> requestedEnvironmentVariables = new ArrayList<>();

        public PingRequestInfo() {
            super();
        }

        public long getPeriodicityTimeIntervalMillis() {
            return periodicityTimeIntervalMillis;
        }

        public List<String> getRequestedEnvironmentVariables() {
            return requestedEnvironmentVariables;
        }
    }

    /**
     * An activation code shop outside the store: a link (per language), an invitation label (per
     * language), whether e-mailing is offered instead, the conditions under which it is promoted
     * (1: no test played yet, 2: no questionnaire made yet) and used (1: not subscribed, 2: nothing
     * purchased), and an invitation message (per language).
     */
    public static class AlternativeActivationCodeShop {
        boolean enabled;
        boolean emailingAllowed;
        int[] promoteConditions = new int[0];
        int[] useConditions = new int[0];
        Map<String, String> invitationActionLabel = new HashMap<>();
        Map<String, String> invitationMessage = new HashMap<>();
        Map<String, String> uri = new HashMap<>();

        public boolean isEnabled() {
            return enabled;
        }

        public boolean isEmailingAllowedAsAlternativeShop() {
            return emailingAllowed;
        }

        /**
         * Uses Guava's Ints.contains, so an empty array never includes a condition.
         */
        public boolean isPromoteConditionIncluded(int condition) {
            return com.google.common.primitives.Ints.contains(promoteConditions, condition);
        }

        public String getInvitationActionLabel(Locale locale, String defaultValue) {
            return localized(invitationActionLabel, locale, defaultValue);
        }

        public Uri getUri(Locale locale) {
            String link = getUriString(locale);
            return StringUtils.isEmpty(link) ? null : Uri.parse(link);
        }

        public String getUriString(Locale locale) {
            // Looks up by the exact language code without the splitting that BanInfo and
            // VersionInfo apply, giving null when no entry exists.
            return uri.get(locale.getLanguage());
        }

        /** Whether the link is this shop's link for the language. */
        public boolean isUriString(String link, Locale locale) {
            // An empty or null link is never a match, even when no link is configured for that
            // language.
            return !StringUtils.isEmpty(link) && link.equals(getUriString(locale));
        }

        /** Whether the shop is used instead of the store under that condition (1: not subscribed, 2: nothing purchased). */
        public boolean isUseConditionIncluded(int condition) {
            return com.google.common.primitives.Ints.contains(useConditions, condition);
        }

        public String getInvitationMessage(Locale locale, String defaultValue) {
            return localized(invitationMessage, locale, defaultValue);
        }

        /** The text for the locale's language, or the default when there is none. */
        private static String localized(Map<String, String> texts, Locale locale, String defaultValue) {
            String text = texts.get(locale.getLanguage());
            return StringUtils.isEmpty(text) ? defaultValue : text;
        }
    }

    public static class BanInfo extends RemoteRequest {

        Map<String, String> message = new HashMap<>();

        public BanInfo() {
            super();
        }

        public String getMessage() {
            return getMessage(Locale.getDefault());
        }

        public String getMessage(Locale locale) {
            return getMessage(locale, null);
        }

        public String getMessage(Locale locale, String defaultValue) {
            String lang = locale.getLanguage();
            // A language string joined with an underscore, such as "pt_BR", is cut to "pt" before
            // lookup; an empty message falls back to defaultValue.
            String[] langInfo = lang.split("_");

            if (langInfo.length > 1)
                lang = langInfo[0];

            String message = this.message.get(lang);
            return StringUtils.isEmpty(message) ? defaultValue : message;
        }
    }

    public static class VersionInfo {

        String versionName;

        String publishedAt;

        String issueResolutionDueAt;

        int versionCode;

        Map<String, String> message = new HashMap<>();

        long reminderInterval = -1;

        int allowedRemindCount = -1;

        int[] reminderTargetVersionCodes = new int[0];

        Integer sdkVersion;

        volatile Integer signature;

        public VersionInfo() {
        }

        public String getMessage() {
            return getMessage(Locale.getDefault());
        }

        public String getMessage(Locale locale) {
            return getMessage(locale, null);
        }

        /**
         * Same language trimming and empty-message fallback as BanInfo.getMessage.
         */
        public String getMessage(Locale locale, String defaultValue) {
            String lang = locale.getLanguage();
            String[] langInfo = lang.split("_");

            if (langInfo.length > 1)
                lang = langInfo[0];

            String message = this.message.get(lang);
            return StringUtils.isEmpty(message) ? defaultValue : message;
        }

        public int getAllowedRemindCount() {
            // A count of 0 becomes 1 when target versions are listed, so listing targets always
            // allows at least one reminder.
            return allowedRemindCount == 0 && reminderTargetVersionCodes.length > 0 ? 1 : allowedRemindCount;
        }

        public String getIssueResolutionDueAt() {
            return issueResolutionDueAt;
        }

        public Date getIssueResolutionDueDate() {
            // Parsed with DATE_FORMAT; the time getters below turn a null date into -1.
            return ToolKits.parseDate(issueResolutionDueAt, DATE_FORMAT);
        }

        public long getIssueResolutionDueTime() {
            Date date = getIssueResolutionDueDate();
            return date != null ? date.getTime() : -1;
        }

        public String getPublishedAt() {
            return publishedAt;
        }

        public Date getPublishedDate() {
            return ToolKits.parseDate(publishedAt, DATE_FORMAT);
        }

        public long getPublishedTime() {
            Date date = getPublishedDate();
            return date != null ? date.getTime() : -1;
        }

        public long getReminderInterval() {
            // A negative interval becomes 0 when targets are listed, so listing targets turns a
            // disabled interval into "remind without waiting".
            return reminderInterval < 0 && reminderTargetVersionCodes.length > 0 ? 0 : reminderInterval;
        }

        public int[] getReminderTargetVersionCodes() {
            return reminderTargetVersionCodes;
        }

        public Integer getSdkVersion() {
            return sdkVersion;
        }

        public Integer getSignature() {
            // Hash of the JSON text, computed on the first call and kept, so later field changes
            // do not alter it.
            if (signature == null)
                signature = toString().hashCode();
            return signature;
        }

        public int getVersionCode() {
            return versionCode;
        }

        public String getVersionName() {
            return versionName;
        }

        public boolean isReminderEnabled() {
            final int allowedRemindCount = getAllowedRemindCount();
            // With the defaults (-1, -1) and no targets the interval is negative, giving false;
            // with targets listed and the same defaults the interval becomes 0 and the count stays
            // -1, giving true.
            return getReminderInterval() >= 0 && allowedRemindCount != 0;
        }

        public boolean isReminderTargetVersion(int versionCode) {
            // An empty or null target list means every version is a target.
            if (reminderTargetVersionCodes == null || reminderTargetVersionCodes.length == 0)
                return true;
            for (int targetVersionCode : reminderTargetVersionCodes)
                if (targetVersionCode == versionCode)
                    return true;
            return false;
        }

        @Override
        public String toString() {
            return new JsonMapper().toJson(this);
        }
    }
}
