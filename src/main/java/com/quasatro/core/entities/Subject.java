/*
 * Holds a subject's id, texts, icon URI and last-update time, with package-level JSON conversion
 * through toJson and read/fromJson. updatedAt starts at construction time and moves forward with
 * notifyUpdated. read replaces it with the stored value, or 0 when none is stored.
 */
package com.quasatro.core.entities;

import com.quasatro.core.interfaces.EditableIconItem;
import com.quasatro.core.interfaces.IDHolder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a questionnaire is about (mathematics, history...), with an icon.
 */
public class Subject implements EditableIconItem, IDHolder {
    String id;
    String title;
    String description;
    String iconUri;
    /**
     * Set at construction, so a new subject counts as just updated.
     */
    long updatedAt = System.currentTimeMillis();

    public Subject() {
    }

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String getIconUri() {
        return iconUri;
    }

    @Override
    public void setIconUri(String iconUri) {
        this.iconUri = iconUri;
    }

    public long getUpdatedAtTimeStamp() {
        return updatedAt;
    }

    /**
     * Marks the item as changed now, so it wins over older copies of it.
     */
    public void notifyUpdated() {
        updatedAt = System.currentTimeMillis();
    }

    JSONObject toJson() {
        try {
            // Null fields are left out of the JSON, and read turns absent keys back into null.
            return new JSONObject().put("id", id).put("title", title).put("description", description)
                    .put("iconUri", iconUri).put("updatedAt", updatedAt);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    void read(JSONObject json) {
        id = json.optString("id", null);
        title = json.optString("title", null);
        description = json.optString("description", null);
        iconUri = json.optString("iconUri", null);
        // A missing timestamp reads as 0, older than any time set by the constructor or by
        // notifyUpdated.
        updatedAt = json.optLong("updatedAt", 0);
    }

    static Subject fromJson(JSONObject json) {
        // A null JSON object gives null rather than an empty subject.
        if (json == null) return null;
        Subject subject = new Subject();
        subject.read(json);
        return subject;
    }
}
