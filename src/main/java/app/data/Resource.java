package app.data;

/**
 * A value held for reuse (a buffer), given out by get and let go by recycle; a factory wraps a
 * value of its class.
 */
public interface Resource<T> {

    T get();

    void recycle();

    interface Factory<T> {
        Class<T> getResourceClass();

        Resource<T> create(T data);
    }
}
