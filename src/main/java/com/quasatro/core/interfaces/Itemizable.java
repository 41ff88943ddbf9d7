package com.quasatro.core.interfaces;

/**
 * An item listed with a title and a description.
 */
public interface Itemizable extends Describable {
    String getTitle();
}
