package app.resource;

/**
 * Data held for reuse (an array): the data, its size in bytes and its class.
 */
public interface ResourceData<T> {

    T get();

    void recycle();

    int size();

    Class<?> getDataClass();
}
