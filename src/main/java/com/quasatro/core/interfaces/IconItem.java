package com.quasatro.core.interfaces;

/**
 * An item shown with a title, a description and an icon.
 */
public interface IconItem extends Describable {
    String getTitle();

    String getIconUri();
}
