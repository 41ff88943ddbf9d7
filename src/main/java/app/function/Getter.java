package app.function;

/**
 * Reads a value.
 */
public interface Getter<T> {
    T get();
}
