package functional;

/**
 * Gives a value on demand (the editor uses it to build a loading promise only when needed).
 */
public interface ValueSupplier<T> {
    T get();
}
