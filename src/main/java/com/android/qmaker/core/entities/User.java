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

    // Set by the profile screen (ProfileActivity) when the user edits the author profile.

    public void setId(String id) {
        this.id = id;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setWebSite(String webSite) {
        this.webSite = webSite;
    }

    public void setBibliography(String bibliography) {
        this.bibliography = bibliography;
    }

    public void setPictureUri(String pictureUri) {
        this.pictureUri = pictureUri;
    }
}
