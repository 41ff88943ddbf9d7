/*
 * Keeps a rating policy definition as plain fields and converts it to and from JSON; fromJson
 * reads back every key that toJson writes. The constructor stamps the creation time, and fromJson
 * then replaces it with the stored value. buildUpon copies every field, creation time included,
 * into a Builder whose setters change only the title and description.
 */
package com.quasatro.core.entities;

import com.quasatro.core.utils.Bundle;

import org.json.JSONException;
import org.json.JSONObject;


/**
 * A stored description of a rating policy: its type (which policy class reads it), its texts and
 * icon, and the data the policy reads its rules from.
 */
public class RatingPolicyDefinition {
    String type;
    String title;
    String description;
    String iconUri;
    String typeVersion;
    long creationTime;
    /**
     * Starts as an empty Bundle, so data stays non-null when the constructor is given null.
     */
    Bundle data = new Bundle();

    public RatingPolicyDefinition(String type, String typeVersion, Bundle data) {
        this.type = type;
        this.typeVersion = typeVersion;
        // The time of construction in milliseconds since the epoch; fromJson and buildUpon
        // overwrite it.
        this.creationTime = System.currentTimeMillis();
        if (data != null)
            this.data = data;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getIconUri() {
        return iconUri;
    }

    public String getTypeVersion() {
        return typeVersion;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public Bundle getData() {
        return data;
    }

    /**
     * A builder holding a copy of this definition, creation time included.
     */
    public Builder buildUpon() {
        // The data Bundle is passed through new Bundle(data), so the copy is not handed this
        // definition's own Bundle object.
        RatingPolicyDefinition copy = new RatingPolicyDefinition(type, typeVersion, new Bundle(data));
        copy.title = title;
        copy.description = description;
        copy.iconUri = iconUri;
        copy.creationTime = creationTime;
        return new Builder(copy);
    }

    public JSONObject toJson() {
        try {
            // JSONObject.put with a null value removes the key, so unset texts are left out and
            // fromJson reads them back as null.
            return new JSONObject().put("type", type).put("typeVersion", typeVersion).put("title", title)
                    .put("description", description).put("iconUri", iconUri).put("creationTime", creationTime)
                    .put("data", data.toJson());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static RatingPolicyDefinition fromJson(JSONObject json) {
        RatingPolicyDefinition definition = new RatingPolicyDefinition(json.optString("type", null), json.optString("typeVersion", null),
                Bundle.fromJson(json.optJSONObject("data")));
        definition.title = json.optString("title", null);
        definition.description = json.optString("description", null);
        definition.iconUri = json.optString("iconUri", null);
        // Without a stored "creationTime", the time set by the constructor just above is kept.
        definition.creationTime = json.optLong("creationTime", definition.creationTime);
        return definition;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }

    /**
     * Edits the copy made by buildUpon. build returns that same object, so setter calls made after
     * build still change it.
     */
    public static class Builder {
        final RatingPolicyDefinition definition;

        Builder(RatingPolicyDefinition definition) {
            this.definition = definition;
        }

        public Builder setTitle(String title) {
            definition.title = title;
            return this;
        }

        public Builder setDescription(String description) {
            definition.description = description;
            return this;
        }

        public RatingPolicyDefinition build() {
            return definition;
        }
    }
}
