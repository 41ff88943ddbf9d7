/*
 * Describes a plugin by package name, title, description and icon URI, which are read through
 * getters, most of them from IconItem; nothing in this class assigns the fields, so they stay null
 * unless code in the same package sets them.
 */
package com.solrozo.qcm.entities;

import com.quasatro.core.interfaces.IconItem;

public class Plugin implements IconItem {
    String packageName;
    String title;
    String description;
    String iconUri;

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getIconUri() {
        return iconUri;
    }

    public String getPackageName() {
        return packageName;
    }

    @Override
    public String getTitle() {
        return title;
    }
}
