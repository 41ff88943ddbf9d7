/*
 * Turns an object of type T into a String.
 */
package app.promise;

public interface Formatter<T> {
    String format(T object);
}
