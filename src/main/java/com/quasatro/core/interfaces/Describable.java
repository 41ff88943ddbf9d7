package com.quasatro.core.interfaces;

/**
 * Something that carries a human-readable description.
 */
public interface Describable {
    String getDescription();
}
