package app.thread;

/**
 * A ThreadTask that publishes one result, under the name its callers give it.
 */
public abstract class ResultTask<T> extends ThreadTask<T> {
}
