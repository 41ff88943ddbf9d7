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
}
