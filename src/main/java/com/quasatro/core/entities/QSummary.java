package com.quasatro.core.entities;

import com.quasatro.core.interfaces.IconItem;
import com.quasatro.core.interfaces.JSONable;
import com.quasatro.core.utils.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * What a package tells about its questionnaire without its questions: title, subject, level,
 * authors, dates, play settings (Config), used features, extras and protection data. It is the
 * package entry "qcmsum", written as JSON (see toJson); a Questionnaire is the same object with its
 * questions, so a summary can also be read from a questionnaire's text.
 */
public class QSummary implements JSONable, IconItem {
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);

    String id;
    String title;
    String description;
    String iconUri;
    String soundUri;
    Subject subject;
    KnowledgeLevel level;
    final List<Author> authors = new ArrayList<>();
    final ContributionSummary contributionSummary = new ContributionSummary();
    String createdAt;
    String updatedAt;
    Config config = new Config();
    Bundle extras = new Bundle();
    final List<Feature> usedFeatures = new ArrayList<>();
    final List<String> ignoredFeatures = new ArrayList<>();
    /**
     * What the SecurityManager records of the passwords (salts and digests, never the passwords).
     */
    Bundle protection = new Bundle();
    /**
     * Permission flags granted in this session (by the owner password); not written.
     */
    transient int grantedPermissions;
    transient String lastComputedSignature;

    public QSummary() {
        createdAt = updatedAt = formatDate(System.currentTimeMillis());
    }

    public QSummary(String title) {
        this();
        this.title = title;
    }

    static synchronized String formatDate(long time) {
        return DATE_FORMAT.format(new Date(time));
    }

    static synchronized long parseDate(String text) {
        if (text == null) return -1;
        try {
            return DATE_FORMAT.parse(text).getTime();
        } catch (ParseException e) {
            return -1;
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getIconUri() {
        return iconUri;
    }

    public void setIconUri(String iconUri) {
        this.iconUri = iconUri;
    }

    /**
     * The ambiance sound played along the questionnaire.
     */
    public String getSoundUri() {
        return soundUri;
    }

    public void setSoundUri(String soundUri) {
        this.soundUri = soundUri;
    }

    public Subject getSubject() {
        return subject;
    }

    public void setSubject(Subject subject) {
        this.subject = subject;
    }

    public boolean hasSubject() {
        return subject != null;
    }

    public KnowledgeLevel getLevel() {
        return level;
    }

    public void setKnowledgeLevel(KnowledgeLevel level) {
        this.level = level;
    }

    /**
     * The summary records one level: the one the questionnaire requires, which is also the one
     * recommended.
     */
    public KnowledgeLevel getRecommendedLevel() {
        return level;
    }

    public KnowledgeLevel getMinLevel() {
        return level;
    }

    /**
     * The main author: the first of the authors.
     */
    public Author getAuthor() {
        return authors.isEmpty() ? null : authors.get(0);
    }

    /**
     * Makes the author the main one, in place of any contributor with the same id.
     */
    public void setAuthor(Author author) {
        if (author == null) return;
        Author known = getContributorById(author.getId());
        if (known != null) authors.remove(known);
        authors.add(0, author);
    }

    public List<Author> getAuthors() {
        return authors;
    }

    public List<Author> getContributors() {
        return authors;
    }

    public Author getContributorById(String id) {
        for (Author author : authors)
            if (id != null && id.equals(author.getId())) return author;
        return null;
    }

    public int getContributorCount() {
        return authors.size();
    }

    public ContributionSummary getContributionSummary() {
        return contributionSummary;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public long getUpdatedAtTimeStamp() {
        return parseDate(updatedAt);
    }

    /**
     * Stamps the summary as changed now (done when its package is saved).
     */
    public void notifyUpdated() {
        updatedAt = formatDate(System.currentTimeMillis());
    }

    public Config getConfig() {
        return config;
    }

    public void setConfig(Config config) {
        this.config = config != null ? config : new Config();
    }

    public Bundle getExtras() {
        return extras;
    }

    public String getStringExtra(String key) {
        return extras.getString(key);
    }

    public Object putExtra(String key, Object value) {
        return extras.put(key, value);
    }

    public Object putExtra(String key, long value) {
        return extras.put(key, value);
    }

    /**
     * Records that the package needs the feature; a feature of the same reference is replaced.
     */
    public void useFeature(Feature feature) {
        if (feature == null) return;
        for (int i = 0; i < usedFeatures.size(); i++)
            if (usedFeatures.get(i).getReference().equals(feature.getReference())) {
                usedFeatures.set(i, feature);
                return;
            }
        usedFeatures.add(feature);
    }

    /**
     * The features the package needs, less the ignored ones.
     */
    public List<Feature> getUsedFeatures() {
        List<Feature> features = new ArrayList<>();
        for (Feature feature : usedFeatures)
            if (!ignoredFeatures.contains(feature.getReference())) features.add(feature);
        return features;
    }

    /**
     * Features of these references are not reported as used (every reader has them).
     */
    public void ignoreFeatures(List<String> references) {
        if (references == null) return;
        for (String reference : references)
            if (reference != null && !ignoredFeatures.contains(reference)) ignoredFeatures.add(reference);
    }

    /**
     * Whether a feature of this reference (or "reference:name:version:required" text) is used.
     */
    public boolean isFeatureUsed(String feature) {
        String reference = Feature.create(feature, null).getReference();
        for (Feature used : getUsedFeatures())
            if (used.getReference().equals(reference)) return true;
        return false;
    }

    public boolean isRandomEnable() {
        return config.isRandomEnable();
    }

    /**
     * Whether an owner password restricts what may be done with the package.
     */
    public boolean isPermissionProtected() {
        return protection.getBundle("permission") != null;
    }

    /**
     * Whether the questionnaire is encrypted with a user password.
     */
    public boolean isEncryptionProtected() {
        return protection.getBundle("encryption") != null;
    }

    /**
     * Whether every one of the flags is allowed: always on a package without owner password,
     * otherwise once the owner password granted them.
     */
    public boolean isUserHasPermission(int flags) {
        return !isPermissionProtected() || (grantedPermissions & flags) == flags;
    }

    /**
     * The protection data the SecurityManager keeps in the summary.
     */
    public Bundle getProtection() {
        return protection;
    }

    public void grantPermissions(int flags) {
        grantedPermissions |= flags;
    }

    public String getLastComputedSignature() {
        if (lastComputedSignature == null) computeSignature();
        return lastComputedSignature;
    }

    /**
     * A digest of the content; it changes whenever the content changes.
     */
    public String computeSignature() {
        return lastComputedSignature = Qcm.digest(toJson().toString());
    }

    @Override
    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("id", id);
            json.put("title", title);
            json.put("description", description);
            json.put("iconUri", iconUri);
            json.put("soundUri", soundUri);
            if (subject != null) json.put("subject", subject.toJson());
            if (level != null) json.put("level", level.toJson());
            JSONArray array = new JSONArray();
            for (Author author : authors) array.put(author.toJson());
            json.put("authors", array);
            json.put("contributions", new JSONObject(contributionSummary.counts));
            json.put("createdAt", createdAt);
            json.put("updatedAt", updatedAt);
            json.put("config", config.toJson());
            json.put("extras", extras.toJson());
            array = new JSONArray();
            for (Feature feature : usedFeatures) array.put(feature.toJson());
            json.put("features", array);
            json.put("ignoredFeatures", new JSONArray(ignoredFeatures));
            if (!protection.isEmpty()) json.put("protection", protection.toJson());
            return json;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Fills this summary from its JSON form (a questionnaire's form reads as well).
     */
    void read(JSONObject json) {
        id = json.optString("id", null);
        title = json.optString("title", null);
        description = json.optString("description", null);
        iconUri = json.optString("iconUri", null);
        soundUri = json.optString("soundUri", null);
        subject = Subject.fromJson(json.optJSONObject("subject"));
        level = KnowledgeLevel.fromJson(json.optJSONObject("level"));
        authors.clear();
        JSONArray array = json.optJSONArray("authors");
        for (int i = 0; array != null && i < array.length(); i++)
            authors.add(Author.fromJson(array.optJSONObject(i)));
        contributionSummary.counts.clear();
        JSONObject contributions = json.optJSONObject("contributions");
        if (contributions != null)
            for (String key : Qcm.QcmEntity.toKeys(contributions))
                contributionSummary.counts.put(key, contributions.optInt(key));
        createdAt = json.optString("createdAt", null);
        updatedAt = json.optString("updatedAt", null);
        config = Config.fromJson(json.optJSONObject("config"));
        extras = Bundle.fromJson(json.optJSONObject("extras"));
        usedFeatures.clear();
        array = json.optJSONArray("features");
        for (int i = 0; array != null && i < array.length(); i++)
            usedFeatures.add(Feature.fromJson(array.optJSONObject(i)));
        ignoredFeatures.clear();
        array = json.optJSONArray("ignoredFeatures");
        for (int i = 0; array != null && i < array.length(); i++)
            ignoredFeatures.add(array.optString(i));
        protection = Bundle.fromJson(json.optJSONObject("protection"));
    }

    /**
     * A summary from its text (the "qcmsum" entry, or a questionnaire's text).
     */
    public static QSummary fromString(String text) throws JSONException {
        QSummary summary = new QSummary();
        summary.read(new JSONObject(text));
        return summary;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }

    /**
     * How the questionnaire is played: duration, questions per session, rating policy, correction
     * display, language and helps. The passwords the package was opened (or is to be protected)
     * with are kept here too, but never written.
     */
    public static class Config {
        public static final float BUILD_TOOLS_VERSION = 7.2f;

        long duration = -1;
        int totalQuestionCount;
        int maxQuestionCountPerSession;
        RatingPolicyDefinition ratingPolicyDefinition;
        int showCorrectionMode;
        float buildToolsVersion = BUILD_TOOLS_VERSION;
        String language;
        boolean autoCorrectionEnable;
        boolean smartChoiceEnable;
        int codeVersion = 1;
        boolean randomEnable;
        transient String userPassword;
        transient String ownerPassword;

        public Config() {
        }

        /**
         * The time allowed in millis; negative means no limit.
         */
        public long getDuration() {
            return duration;
        }

        public void setDuration(long duration) {
            this.duration = duration;
        }

        public int getTotalQuestionCount() {
            return totalQuestionCount;
        }

        public void setTotalQuestionCount(int totalQuestionCount) {
            this.totalQuestionCount = totalQuestionCount;
        }

        /**
         * Questions drawn for one session; 0 means all of them.
         */
        public int getMaxQuestionCountPerSession() {
            return maxQuestionCountPerSession;
        }

        public void setMaxQuestionCountPerSession(int max) {
            this.maxQuestionCountPerSession = max;
        }

        public RatingPolicyDefinition getRatingPolicyDefinition() {
            return ratingPolicyDefinition;
        }

        public void setRatingPolicyDefinition(RatingPolicyDefinition definition) {
            this.ratingPolicyDefinition = definition;
        }

        /**
         * 0 shows the correction at once; 1 and 2 hold it back (see the players).
         */
        public int getShowCorrectionMode() {
            return showCorrectionMode;
        }

        public void setShowCorrectionMode(int mode) {
            this.showCorrectionMode = mode;
        }

        /**
         * The version of the tools that wrote the package.
         */
        public float getBuildToolsVersion() {
            return buildToolsVersion;
        }

        public String getLanguage() {
            return language;
        }

        public void setLanguage(String language) {
            this.language = language;
        }

        public boolean isAutoCorrectionEnable() {
            return autoCorrectionEnable;
        }

        public void setAutoCorrectionEnable(boolean enable) {
            this.autoCorrectionEnable = enable;
        }

        public boolean isSmartChoiceEnable() {
            return smartChoiceEnable;
        }

        public void setSmartChoiceEnable(boolean enable) {
            this.smartChoiceEnable = enable;
        }

        public int getCodeVersion() {
            return codeVersion;
        }

        public void setCodeVersion(int codeVersion) {
            this.codeVersion = codeVersion;
        }

        public boolean isRandomEnable() {
            return randomEnable;
        }

        public void setRandomEnable(boolean enable) {
            this.randomEnable = enable;
        }

        /**
         * The password the questionnaire is encrypted with when saved; null leaves it in clear.
         */
        public String getUserPassword() {
            return userPassword;
        }

        public void setUserPassword(String userPassword) {
            this.userPassword = userPassword;
        }

        /**
         * The owner password that protects the package when saved.
         */
        public String getOwnerPassword() {
            return ownerPassword;
        }

        public void setOwnerPassword(String ownerPassword) {
            this.ownerPassword = ownerPassword;
        }

        JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("duration", duration);
            json.put("totalQuestionCount", totalQuestionCount);
            json.put("maxRandom", maxQuestionCountPerSession);
            if (ratingPolicyDefinition != null)
                json.put("ratingPolicyDefinition", ratingPolicyDefinition.toJson());
            json.put("showCorrectionMode", showCorrectionMode);
            json.put("buildToolsVersion", (double) buildToolsVersion);
            json.put("language", language);
            json.put("autoCorrectionEnable", autoCorrectionEnable);
            json.put("smartChoiceEnable", smartChoiceEnable);
            json.put("codeVersion", codeVersion);
            json.put("randomEnable", randomEnable);
            return json;
        }

        static Config fromJson(JSONObject json) {
            Config config = new Config();
            if (json == null) return config;
            config.duration = json.optLong("duration", -1);
            config.totalQuestionCount = json.optInt("totalQuestionCount");
            config.maxQuestionCountPerSession = json.optInt("maxRandom");
            JSONObject rating = json.optJSONObject("ratingPolicyDefinition");
            if (rating != null) config.ratingPolicyDefinition = RatingPolicyDefinition.fromJson(rating);
            config.showCorrectionMode = json.optInt("showCorrectionMode");
            config.buildToolsVersion = (float) json.optDouble("buildToolsVersion", BUILD_TOOLS_VERSION);
            config.language = json.optString("language", null);
            config.autoCorrectionEnable = json.optBoolean("autoCorrectionEnable");
            config.smartChoiceEnable = json.optBoolean("smartChoiceEnable");
            config.codeVersion = json.optInt("codeVersion", 1);
            config.randomEnable = json.optBoolean("randomEnable");
            return config;
        }
    }

    /**
     * Something a reader must support to play the package, written
     * "reference:name:version:required" (for example "quasatro.software.play.quiz:quizzer:1:1");
     * its reference is the first two parts.
     */
    public static class Feature {
        String reference;
        String name;
        int version = 1;
        boolean required = true;
        String description;

        Feature() {
        }

        public static Feature create(String reference, String name, int version, boolean required, String description) {
            Feature feature = new Feature();
            feature.reference = reference;
            feature.name = name;
            feature.version = version;
            feature.required = required;
            feature.description = description;
            return feature;
        }

        /**
         * A feature from its text form; missing version means 1 and missing required means true.
         */
        public static Feature create(String definition, String description) {
            String[] parts = definition.split(":");
            Feature feature = new Feature();
            feature.name = parts.length > 1 ? parts[1] : parts[0];
            feature.reference = parts.length > 1 ? parts[0] + ":" + parts[1] : parts[0];
            if (parts.length > 2) feature.version = Integer.parseInt(parts[2].trim());
            if (parts.length > 3) feature.required = !"0".equals(parts[3].trim());
            feature.description = description;
            return feature;
        }

        public String getReference() {
            return reference;
        }

        public String getName() {
            return name;
        }

        public int getVersion() {
            return version;
        }

        public boolean isRequired() {
            return required;
        }

        public String getDescription() {
            return description;
        }

        JSONObject toJson() throws JSONException {
            return new JSONObject().put("reference", reference).put("name", name).put("version", version)
                    .put("required", required).put("description", description);
        }

        static Feature fromJson(JSONObject json) {
            return create(json.optString("reference", null), json.optString("name", null),
                    json.optInt("version", 1), json.optBoolean("required", true), json.optString("description", null));
        }

        @Override
        public String toString() {
            return reference + ":" + version + ":" + (required ? 1 : 0);
        }
    }

    /**
     * How many entities each author (by id) wrote.
     */
    public static class ContributionSummary {
        final Map<String, Integer> counts = new LinkedHashMap<>();

        public boolean isEmpty() {
            return counts.isEmpty();
        }

        public int getContributionCount() {
            int total = 0;
            for (int count : counts.values()) total += count;
            return total;
        }

        public double getAuthorContributionCount(Author author) {
            Integer count = author == null ? null : counts.get(author.getId());
            return count != null ? count : 0;
        }
    }
}
