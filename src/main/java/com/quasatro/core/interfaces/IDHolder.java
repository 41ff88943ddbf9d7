package com.quasatro.core.interfaces;

/**
 * Something identified by a string id.
 */
public interface IDHolder {
    String getId();
}
