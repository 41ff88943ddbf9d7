package worker;

import async.Job;

/**
 * A Job under the name its callers give it.
 */
public abstract class SimpleJob<T> extends Job<T> {
}
