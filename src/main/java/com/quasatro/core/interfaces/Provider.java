package com.quasatro.core.interfaces;

/**
 * Gives an output for an input.
 */
public interface Provider<I, O> {
    O get(I input);
}
