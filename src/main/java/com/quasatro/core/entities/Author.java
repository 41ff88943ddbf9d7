/*
 * Holds the public profile of a questionnaire author and converts it to and from one JSON object.
 * Parcel transport writes that JSON as a single string, so writeToParcel and CREATOR stay in step
 * only through toJson and fromJson. Fields missing from the JSON come back null, false or zero.
 */
package com.quasatro.core.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.quasatro.core.interfaces.IDHolder;
import com.quasatro.core.utils.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Who wrote a questionnaire. It travels between screens as a Parcelable ("editor_author").
 */
public class Author implements IDHolder, Parcelable {
    public String id;
    public String displayName;
    public String photoUri;
    public String email;
    public String webSite;
    public String bibliography;
    public boolean exposed;
    /**
     * Set to the creation time here, but fromJson overwrites it with the stored value, or 0 when
     * the key is absent, so a read-back author never carries the time it was read.
     */
    long updatedAt = System.currentTimeMillis();
    Bundle extras = new Bundle();

    public Author() {
    }

    public Author(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    @Override
    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Object getExtra(String key) {
        return extras.get(key);
    }

    public Object putExtra(String key, Object value) {
        return extras.put(key, value);
    }

    public long getUpdatedAtTimeStamp() {
        return updatedAt;
    }

    /**
     * JSONException is rethrown unchecked so that callers such as writeToParcel need no handling
     * of their own.
     */
    JSONObject toJson() {
        try {
            return new JSONObject().put("id", id).put("displayName", displayName).put("photoUri", photoUri)
                    .put("email", email).put("webSite", webSite).put("bibliography", bibliography)
                    .put("exposed", exposed).put("updatedAt", updatedAt).put("extras", extras.toJson());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A null object gives a null author, and every key is optional.
     */
    static Author fromJson(JSONObject json) {
        if (json == null) return null;
        Author author = new Author(json.optString("id", null), json.optString("displayName", null));
        author.photoUri = json.optString("photoUri", null);
        author.email = json.optString("email", null);
        author.webSite = json.optString("webSite", null);
        author.bibliography = json.optString("bibliography", null);
        author.exposed = json.optBoolean("exposed", false);
        author.updatedAt = json.optLong("updatedAt", 0);
        author.extras = Bundle.fromJson(json.optJSONObject("extras"));
        return author;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(toJson().toString());
    }

    /**
     * Reads back the one string written by writeToParcel; text that is not JSON fails with
     * IllegalArgumentException.
     */
    public static final Creator<Author> CREATOR = new Creator<Author>() {
        @Override
        public Author createFromParcel(Parcel in) {
            try {
                return fromJson(new JSONObject(in.readString()));
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }

        @Override
        public Author[] newArray(int size) {
            return new Author[size];
        }
    };
}
