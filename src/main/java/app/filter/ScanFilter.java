package app.filter;

/**
 * A check run on a scan's input or result (a list, a task, a file): true when it accepts it.
 */
public interface ScanFilter<T> {
    boolean check(T value);
}
