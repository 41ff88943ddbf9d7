package app.function;

/**
 * Writes a value.
 */
public interface Setter<T> {
    void set(T value);
}
