package app.cache;

import java.util.Collection;

/**
 * Text comparison of typed answers, and the ordered registration of listeners into the screens'
 * listener queues (the same rules as DateFormatter.insert).
 */
public final class StringMatcher {

    private StringMatcher() {
    }

    /**
     * Whether the two texts are the same, ignoring case unless caseSensitive; two nulls match,
     * a null never matches a text.
     */
    public static boolean matches(String a, String b, boolean caseSensitive) {
        if (a == null || b == null)
            return a == b;
        return caseSensitive ? a.equals(b) : a.equalsIgnoreCase(b);
    }

    /**
     * Adds item to the collection at index (at the end when index is negative or past the end);
     * with unique, an item already held is not added again and false is returned.
     */
    public static <T> boolean insert(Collection<T> collection, T item, boolean unique, int index) {
        return DateFormatter.insert(collection, item, unique, index);
    }

    public static <T> boolean add(Collection<T> collection, T item, boolean unique, int index) {
        return insert(collection, item, unique, index);
    }

    public static <T> boolean addUnique(Collection<T> collection, T item, boolean unique, int index) {
        return insert(collection, item, unique, index);
    }
}
