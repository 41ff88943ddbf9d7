package com.quasatro.core.interfaces;

/**
 * An icon item whose icon can be replaced.
 */
public interface EditableIconItem extends IconItem {
    void setIconUri(String iconUri);
}
