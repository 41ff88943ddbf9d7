package com.quasatro.core.interfaces;

/**
 * Tells whether an item passes.
 */
public interface Filter<T> {
    boolean apply(T item);
}
