package com.android.qmaker.core.entities;

/**
 * A named value shown in a list of properties; extra tells which setting it stands for.
 */
public class Property {
    public String name;
    public String value;
    String extra;

    public Property(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public static Property create(String name, String value, String extra) {
        Property property = new Property(name, value);
        property.extra = extra;
        return property;
    }

    public String getExtra() {
        return extra;
    }
}
