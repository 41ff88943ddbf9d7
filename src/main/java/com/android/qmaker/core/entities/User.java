package com.android.qmaker.core.entities;

/**
 * The signed-in user of the app, as the session stores it.
 */
public class User {
    String id;
    String email;
    String firstName;
    String lastName;
    String displayName;
    String gender;
    String pictureUri;
    String bibliography;
    String webSite;
    boolean exposed;

    public User() {
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    /**
     * The display name, or the first and last names when none was given.
     */
    public String getDisplayName() {
        if (displayName != null && !displayName.isEmpty()) return displayName;
        String name = ((firstName != null ? firstName : "") + " " + (lastName != null ? lastName : "")).trim();
        return name.isEmpty() ? null : name;
    }

    public String getGender() {
        return gender;
    }

    public String getPictureUri() {
        return pictureUri;
    }

    public String getBibliography() {
        return bibliography;
    }

    public String getWebSite() {
        return webSite;
    }

    public boolean isExposed() {
        return exposed;
    }
}
