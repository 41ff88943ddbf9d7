package com.quasatro.core.interfaces;

/**
 * Receives the result of an operation.
 */
public interface ResultListener<T> {
    void onResult(T result);
}
