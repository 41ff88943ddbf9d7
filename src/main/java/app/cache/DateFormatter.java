package app.cache;

import android.os.Bundle;
import android.os.Parcelable;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import android.content.Context;

import com.android.qmaker.core.entities.Property;
import com.quasatro.core.entities.KnowledgeLevel;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.utils.ToolKits;
import com.quasatro.quizzer.core.R;

import utils.IconUtils;

/**
 * Dates shown to the user, conversions between Android bundles and maps, and the ordered
 * registration of listeners into the screens' listener queues.
 */
public final class DateFormatter {

    /** How a package's dates are written in its summary: "2018-03-19T14:10:11.904+0000". */
    static final String STORED_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    /** The display form of a date. */
    public static final SimpleDateFormat pattern = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());

    private DateFormatter() {
    }

    // ---- dates ----

    /**
     * The stored date text (summary form, or a plain time in milliseconds) as a Date; null when
     * it reads as neither.
     */
    static Date parse(String dateText) {
        if (dateText == null || dateText.trim().isEmpty())
            return null;
        String text = dateText.trim();
        try {
            return new SimpleDateFormat(STORED_PATTERN, Locale.US).parse(text);
        } catch (ParseException e) {
            try {
                return new Date(Long.parseLong(text));
            } catch (NumberFormatException e2) {
                return null;
            }
        }
    }

    /**
     * The stored date text in the display form; fallback when it cannot be read.
     */
    public static String format(DateFormat displayFormat, String dateText, String fallback) {
        Date date = parse(dateText);
        if (date == null)
            return fallback;
        synchronized (displayFormat) {
            return displayFormat.format(date);
        }
    }

    public static String format(String dateText, String fallback) {
        return format(pattern, dateText, fallback);
    }

    /**
     * A time in milliseconds in the display form; fallback for a time that is not set (0 or less).
     */
    public static String format(long time, String fallback) {
        if (time <= 0)
            return fallback;
        synchronized (pattern) {
            return pattern.format(new Date(time));
        }
    }

    public static String formatDate(String dateText) {
        return format(dateText, "");
    }

    public static String formatDate(long time, String fallback) {
        return format(time, fallback);
    }

    /**
     * A name typed for a new package file: trimmed, with the characters a file name cannot hold
     * replaced.
     */
    public static String format(String name) {
        return IconUtils.sanitize(name);
    }

    // ---- bundles and maps ----

    /**
     * The entries of an Android bundle as a map; nested bundles become maps. Null for null.
     */
    @SuppressWarnings("deprecation")
    public static HashMap<String, Object> toMap(Bundle bundle) {
        if (bundle == null)
            return null;
        HashMap<String, Object> map = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            map.put(key, value instanceof Bundle ? toMap((Bundle) value) : value);
        }
        return map;
    }

    /**
     * The entries of a map in an Android bundle (strings, numbers, booleans, nested maps, string
     * lists, and parcelable or serializable values). Null for null.
     */
    @SuppressWarnings("unchecked")
    public static Bundle toBundle(Map<?, ?> map) {
        if (map == null)
            return null;
        Bundle bundle = new Bundle();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            String key = String.valueOf(entry.getKey());
            Object value = entry.getValue();
            if (value == null || value instanceof String)
                bundle.putString(key, (String) value);
            else if (value instanceof Integer)
                bundle.putInt(key, (Integer) value);
            else if (value instanceof Long)
                bundle.putLong(key, (Long) value);
            else if (value instanceof Double)
                bundle.putDouble(key, (Double) value);
            else if (value instanceof Float)
                bundle.putFloat(key, (Float) value);
            else if (value instanceof Boolean)
                bundle.putBoolean(key, (Boolean) value);
            else if (value instanceof Map)
                bundle.putBundle(key, toBundle((Map<?, ?>) value));
            else if (value instanceof Bundle)
                bundle.putBundle(key, (Bundle) value);
            else if (value instanceof Parcelable)
                bundle.putParcelable(key, (Parcelable) value);
            else if (value instanceof List && isStringList((List<?>) value))
                bundle.putStringArrayList(key, new ArrayList<>((List<String>) value));
            else if (value instanceof Serializable)
                bundle.putSerializable(key, (Serializable) value);
            else
                bundle.putString(key, value.toString());
        }
        return bundle;
    }

    /** The entries of an Android bundle as the app's own Bundle; null for null. */
    public static com.quasatro.core.utils.Bundle toQBundle(Bundle bundle) {
        return bundle == null ? null : new com.quasatro.core.utils.Bundle(toMap(bundle));
    }

    public static Bundle toAndroidBundle(Map<?, ?> map) {
        return toBundle(map);
    }

    private static boolean isStringList(List<?> list) {
        for (Object o : list)
            if (o != null && !(o instanceof String))
                return false;
        return true;
    }

    // ---- listener queues ----

    /**
     * Adds item to the collection at index (at the end when index is negative or past the end).
     * With unique, an item already held is not added again and false is returned.
     */
    public static <T> boolean insert(Collection<T> collection, T item, boolean unique, int index) {
        if (collection == null || item == null)
            return false;
        synchronized (collection) {
            if (unique && collection.contains(item))
                return false;
            if (index < 0 || index >= collection.size())
                return collection.add(item);
            if (collection instanceof List) {
                ((List<T>) collection).add(index, item);
                return true;
            }
            List<T> ordered = new ArrayList<>(collection);
            ordered.add(index, item);
            collection.clear();
            return collection.addAll(ordered);
        }
    }

    public static <T> boolean add(Collection<T> collection, T item, boolean unique, int index) {
        return insert(collection, item, unique, index);
    }

    public static <T> boolean addUnique(Collection<T> collection, T item, boolean unique, int index) {
        return insert(collection, item, unique, index);
    }

    public static <T> boolean addItem(Collection<T> collection, T item, boolean unique, int index) {
        return insert(collection, item, unique, index);
    }

    public static <T> boolean addToCollection(Collection<T> collection, T item, boolean unique, int index) {
        return insert(collection, item, unique, index);
    }

    // ---- package settings shown to the user ----

    /** From this duration (5 h) up, as with none, there is no time limit. */
    static final long MAX_SHOWN_DURATION = 18000000L;

    /** Whether a typed answer can be checked: a label with text. */
    public static boolean isValid(String label) {
        return label != null && !label.trim().isEmpty();
    }

    /** The name of a correction mode: 0 after each answer, 1 review only, 2 once answered right. */
    public static String getCorrectionModeName(Context context, int mode) {
        switch (mode) {
            case 1:
                return context.getString(R.string.correction_mode_review);
            case 2:
                return context.getString(R.string.correction_mode_incentive);
            default:
                return context.getString(R.string.correction_mode_full);
        }
    }

    /** The name of a difficulty from 0 (very easy) to 4 (very hard); "" when unset or unknown. */
    public static String getDifficultyLabel(Context context, int difficulty) {
        switch (difficulty) {
            case 0:
                return context.getString(R.string.difficulty_very_easy);
            case 1:
                return context.getString(R.string.difficulty_easy);
            case 2:
                return context.getString(R.string.difficulty_medium);
            case 3:
                return context.getString(R.string.difficulty_hard);
            case 4:
                return context.getString(R.string.difficulty_very_hard);
            default:
                return "";
        }
    }

    /** A level as shown: "Beginner (Easy)", or the title alone without a difficulty. */
    public static String formatTitle(Context context, KnowledgeLevel level) {
        String title = IconUtils.capitalize(level.getTitle());
        String difficulty = getDifficultyLabel(context, level.getDifficulty());
        return difficulty.isEmpty() ? title : title + " (" + difficulty + ")";
    }

    public static String formatLevel(Context context, KnowledgeLevel level) {
        return formatTitle(context, level);
    }

    /**
     * The settings of a package as the rows of its summary, each keyed by its extra: question
     * count, random order, questions per session (when random), duration, smart choice, auto
     * correction, correction mode, language, code version and, last, build tools version.
     */
    public static List<Property> getConfigProperties(Context context, QSummary.Config config) {
        List<Property> properties = new ArrayList<>();
        if (config == null)
            return properties;
        String on = context.getString(R.string.state_enabled);
        String off = context.getString(R.string.state_disabled);
        int total = config.getTotalQuestionCount();
        int perSession = config.getMaxQuestionCountPerSession();
        long duration = config.getDuration();
        properties.add(Property.create(context.getString(R.string.questionCountTitle), String.valueOf(total), "totalQuestionCount"));
        properties.add(Property.create(context.getString(R.string.randomTitle), config.isRandomEnable() ? on : off, "randomEnable"));
        // the row of the questions drawn per session stands at 2 while random choice is on, where
        // RandomChoiceCallback adds and removes it
        if (config.isRandomEnable())
            properties.add(Property.create(context.getString(R.string.maxRandomTitle), String.valueOf(perSession > 0 ? perSession : total), "maxRandom"));
        properties.add(Property.create(context.getString(R.string.durationTitle),
                duration > 0 && duration < MAX_SHOWN_DURATION ? ToolKits.timeToString(duration) : context.getString(R.string.noTimeLimit), "duration"));
        properties.add(Property.create(context.getString(R.string.smartChoiceTitle), config.isSmartChoiceEnable() ? on : off, "smartChoiceEnable"));
        properties.add(Property.create(context.getString(R.string.autoCorrection), config.isAutoCorrectionEnable() ? on : off, "autoCorrectionEnable"));
        properties.add(Property.create(context.getString(R.string.showCorrectionTitle), getCorrectionModeName(context, config.getShowCorrectionMode()), "showCorrectionEnable"));
        String language = config.getLanguage();
        properties.add(Property.create(context.getString(R.string.languageTitle), language == null || language.isEmpty() ? "-" : language, "language"));
        properties.add(Property.create(context.getString(R.string.codeVersionTitle), String.valueOf(config.getCodeVersion()), "codeVersion"));
        properties.add(Property.create(context.getString(R.string.buildToolsVersionTitle), String.valueOf(config.getBuildToolsVersion()), "buildToolsVersion"));
        return properties;
    }
}
