/*
 * Models one multiple-choice question as a question entity, an ordered list of propositions and an
 * ordered list of comments, each a QcmEntity with a label, media uris by kind and extras. Copies,
 * clones and signatures all go through the JSON form: toJson writes the tree and fromJson or read
 * rebuild fresh instances from it, so a field that toJson leaves out is lost on copy and clone and
 * ignored by signatures. Per-question display limits are kept in the extras bundle under fixed
 * keys, not in fields. Digests are SHA-1 hex of the JSON text, and the summary's signature uses
 * the same digest.
 */
package com.quasatro.core.entities;

import com.quasatro.core.interfaces.JSONable;
import com.quasatro.core.utils.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One question of a questionnaire: its question, its propositions (each true or false) and its
 * comments, a type (how it is answered) and extras. It is written as a JSON object:
 * {"id", "type", "propositionRandomizationType", "question": entity, "propositions": [entity],
 * "comments": [entity], "extras": {}}.
 */
public class Qcm implements JSONable {
    public static final String PROPOSITION_RANDOMIZATION_TYPE_ALWAYS = "always";
    public static final String PROPOSITION_RANDOMIZATION_TYPE_NEVER = "never";
    public static final String PROPOSITION_RANDOMIZATION_TYPE_IF_NEEDED = "if_needed";

    /**
     * Keys under which the per-exercise limits are stored in extras, so they travel in the
     * "extras" JSON object and survive copy without fields of their own.
     */
    static final String EXTRA_MAX_PROPOSITIONS = "quasatro_max_suitable_propositions_to_render";
    static final String EXTRA_MAX_TRUE_PROPOSITIONS = "quasatro_max_suitable_true_answers_to_render";

    String id;
    String type;
    String propositionRandomizationType;
    /**
     * Starts non-null, and setQuestion turns null into an empty Question, so toJson and
     * getEntities can use the question without a null check.
     */
    Question question = new Question();
    /**
     * Final lists: setPropositions replaces their contents, not the list, so a list returned by
     * getPropositions or getComments stays live and callers can change it.
     */
    final List<Proposition> propositions = new ArrayList<>();
    final List<Comment> comments = new ArrayList<>();
    Bundle extras = new Bundle();

    public Qcm() {
    }

    public Qcm(String question) {
        this.question.setLabel(question);
    }

    /**
     * A deep copy: question, propositions, comments and extras are new instances.
     */
    public static Qcm copy(Qcm qcm) {
        // Rebuilt from its JSON, so the copy keeps the same id; two questions with one id coexist
        // until the caller changes it.
        return qcm == null ? null : fromJson(qcm.toJson());
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * The answer type (auto, select_all, select_each, open, put_in_order...); null means auto.
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isTypeOpen() {
        return "open".equals(type);
    }

    /**
     * Whether several propositions may be chosen: the select types, or an automatic type with more
     * than one true proposition.
     */
    public boolean isTypeMultiple() {
        if ("select_all".equals(type) || "select_each".equals(type))
            return true;
        // Example: type null with propositions true, false, true counts 2, so the question is
        // multiple. Any other named type, such as open or put_in_order, gives false whatever the
        // truth count.
        if (type == null || "auto".equals(type))
            return getTruePropositionCount() > 1;
        return false;
    }

    /**
     * Counts the propositions whose truth is set; a question without propositions gives 0.
     */
    int getTruePropositionCount() {
        int count = 0;
        for (Proposition proposition : propositions)
            if (proposition.getTruth()) count++;
        return count;
    }

    public Question getQuestion() {
        return question;
    }

    public void setQuestion(Question question) {
        this.question = question != null ? question : new Question();
    }

    public List<Proposition> getPropositions() {
        return propositions;
    }

    public Proposition getProposition(int index) {
        // Throws IndexOutOfBoundsException on a bad index, where optProposition returns null.
        return propositions.get(index);
    }

    public Proposition optProposition(int index) {
        return index >= 0 && index < propositions.size() ? propositions.get(index) : null;
    }

    public int getPropositionCount() {
        return propositions.size();
    }

    public boolean hasProposition() {
        return !propositions.isEmpty();
    }

    public int indexOfProposition(Proposition proposition) {
        // QcmEntity and its subclasses do not override equals here, so this finds the same
        // instance, not an equal copy.
        return propositions.indexOf(proposition);
    }

    public void addProposition(Proposition proposition) {
        propositions.add(proposition);
    }

    public void setPropositions(List<Proposition> propositions) {
        // Clears first, so passing null empties the list; the given elements are added as they
        // are, not copied.
        this.propositions.clear();
        if (propositions != null) this.propositions.addAll(propositions);
    }

    public List<Comment> getComments() {
        return comments;
    }

    public Comment getComment(int index) {
        return comments.get(index);
    }

    public Comment optComment(int index) {
        return index >= 0 && index < comments.size() ? comments.get(index) : null;
    }

    public Comment getFirstComment() {
        return comments.isEmpty() ? null : comments.get(0);
    }

    public boolean hasComment() {
        return !comments.isEmpty();
    }

    public int indexOfComment(Comment comment) {
        return comments.indexOf(comment);
    }

    public void addComment(Comment comment) {
        comments.add(comment);
    }

    /**
     * The question, then the propositions, then the comments.
     */
    public List<QcmEntity> getEntities() {
        List<QcmEntity> entities = new ArrayList<>();
        // This order is the one isBlank and getResourceUris walk, so uris come out for the
        // question first, then the propositions, then the comments.
        entities.add(question);
        entities.addAll(propositions);
        entities.addAll(comments);
        return entities;
    }

    /**
     * Every media uri the question, propositions and comments point at.
     */
    public List<String> getResourceUris() {
        List<String> uris = new ArrayList<>();
        for (QcmEntity entity : getEntities())
            for (String uri : entity.getUriMap().values())
                if (uri != null && !uris.contains(uri)) uris.add(uri);
        return uris;
    }

    public Bundle getExtras() {
        return extras;
    }

    public Object getExtra(String key) {
        return extras.get(key);
    }

    public Object putExtra(String key, Object value) {
        return extras.put(key, value);
    }

    /**
     * Propositions shown at most in one exercise; 0 means all of them.
     */
    public int getMaxPropositionPerExercise() {
        return extras.getInt(EXTRA_MAX_PROPOSITIONS, 0);
    }

    public void setMaxPropositionPerExercise(int max) {
        // Zero or a negative value removes the key rather than storing it, so setting -1 reads
        // back as 0, which means all propositions.
        if (max > 0) extras.put(EXTRA_MAX_PROPOSITIONS, max);
        else extras.remove(EXTRA_MAX_PROPOSITIONS);
    }

    /**
     * True propositions shown at most in one exercise; 0 means all of them.
     */
    public int getMaxTruePropositionPerExercise() {
        return extras.getInt(EXTRA_MAX_TRUE_PROPOSITIONS, 0);
    }

    public void setMaxTruePropositionPerExercise(int max) {
        if (max > 0) extras.put(EXTRA_MAX_TRUE_PROPOSITIONS, max);
        else extras.remove(EXTRA_MAX_TRUE_PROPOSITIONS);
    }

    /**
     * Whether an answer must match the letter case: true as soon as one proposition requires it.
     */
    public boolean isCaseSensitive() {
        // One case-sensitive proposition is enough; an empty list gives false.
        for (Proposition proposition : propositions)
            if (proposition.isCaseSensitive()) return true;
        return false;
    }

    /**
     * One of the PROPOSITION_RANDOMIZATION_TYPE_* values; null means the type's default.
     */
    public String getPropositionRandomizationType() {
        return propositionRandomizationType;
    }

    public void setPropositionRandomizationType(String type) {
        this.propositionRandomizationType = type;
    }

    /**
     * Whether the question, every proposition and every comment are without text and media.
     */
    public boolean isBlank() {
        for (QcmEntity entity : getEntities())
            if (!entity.isBlank()) return false;
        return true;
    }

    /**
     * Whether anything was put in this question since it was created empty.
     */
    public boolean hasBeenEdited() {
        // An added proposition or comment counts as an edit even when it is blank, which isBlank
        // alone would not catch.
        return !isBlank() || hasProposition() || hasComment();
    }

    /**
     * A digest of the whole content: two questions with the same content have the same signature.
     */
    public String getSignature() {
        // Covers every key toJson writes, including id, type and extras, not just the visible
        // text.
        return digest(toJson().toString());
    }

    static String digest(String text) {
        try {
            // SHA-1 over the UTF-8 bytes; each byte becomes two lowercase hex digits, so the
            // result has 40 characters.
            byte[] hash = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder();
            for (byte b : hash) builder.append(String.format("%02x", b));
            return builder.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            // Fallback when the digest fails: the String hash as hex, at most 8 digits, a
            // different format from the SHA-1 result.
            return Integer.toHexString(text.hashCode());
        }
    }

    @Override
    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("id", id);
            json.put("type", type);
            // In org.json, putting null removes the key, so an unset id, type or randomization
            // type is simply absent, and fromJson reads it back as null.
            json.put("propositionRandomizationType", propositionRandomizationType);
            json.put("question", question.toJson());
            JSONArray array = new JSONArray();
            for (Proposition proposition : propositions) array.put(proposition.toJson());
            json.put("propositions", array);
            array = new JSONArray();
            for (Comment comment : comments) array.put(comment.toJson());
            json.put("comments", array);
            json.put("extras", extras.toJson());
            return json;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Qcm fromJson(JSONObject json) {
        Qcm qcm = new Qcm();
        qcm.id = json.optString("id", null);
        qcm.type = json.optString("type", null);
        qcm.propositionRandomizationType = json.optString("propositionRandomizationType", null);
        JSONObject question = json.optJSONObject("question");
        // The new Qcm already holds an empty Question, so reading into it keeps the question
        // non-null even when the key is missing.
        if (question != null) qcm.question.read(question);
        JSONArray array = json.optJSONArray("propositions");
        for (int i = 0; array != null && i < array.length(); i++) {
            Proposition proposition = new Proposition();
            // An array element that is not an object gives null, which read ignores, leaving a
            // false, unlabeled proposition in that slot.
            proposition.read(array.optJSONObject(i));
            qcm.propositions.add(proposition);
        }
        array = json.optJSONArray("comments");
        for (int i = 0; array != null && i < array.length(); i++) {
            Comment comment = new Comment();
            comment.read(array.optJSONObject(i));
            qcm.comments.add(comment);
        }
        qcm.extras = Bundle.fromJson(json.optJSONObject("extras"));
        return qcm;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }

    /**
     * What a question, a proposition and a comment share: a label, media uris (by kind: "images",
     * "sounds") and extras.
     */
    public static abstract class QcmEntity implements JSONable, Cloneable {
        public static final String URI_TYPE_IMAGE = "images";
        public static final String URI_TYPE_SOUND = "sounds";

        String label;
        final Map<String, String> uriMap = new LinkedHashMap<>();
        Bundle extras = new Bundle();

        QcmEntity() {
        }

        QcmEntity(String label) {
            this.label = label;
        }

        /**
         * A copy of the entity, of the same class, sharing nothing with it.
         */
        @SuppressWarnings("unchecked")
        public static <T extends QcmEntity> T copy(T entity) {
            // Relies on clone creating an instance of the runtime class, which is what makes the
            // unchecked cast to T hold.
            return entity == null ? null : (T) entity.clone();
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getImageUri() {
            return uriMap.get(URI_TYPE_IMAGE);
        }

        public void setImageUri(String uri) {
            putUri(URI_TYPE_IMAGE, uri);
        }

        public String getSoundUri() {
            return uriMap.get(URI_TYPE_SOUND);
        }

        public void setSoundUri(String uri) {
            putUri(URI_TYPE_SOUND, uri);
        }

        void putUri(String kind, String uri) {
            // A null uri removes the kind, so the map holds no null values; isBlank and toJson
            // treat an empty map as having no media.
            if (uri == null) uriMap.remove(kind);
            else uriMap.put(kind, uri);
        }

        /**
         * The media of this entity by kind; empty when it has none.
         */
        public Map<String, String> getUriMap() {
            return uriMap;
        }

        public Bundle getExtras() {
            return extras;
        }

        public Object putExtra(String key, Object value) {
            return extras.put(key, value);
        }

        /**
         * Without text (blank label) and without media.
         */
        public boolean isBlank() {
            return (label == null || label.trim().isEmpty()) && uriMap.isEmpty();
        }

        public String getSignature() {
            // The class name is prefixed so that a Question and a Comment with identical JSON
            // still get different digests.
            return digest(getClass().getSimpleName() + toJson());
        }

        @Override
        public QcmEntity clone() {
            try {
                // Needs a no-argument constructor on the runtime class, which Question, Comment
                // and Proposition each declare; otherwise the reflective failure becomes an
                // IllegalStateException.
                QcmEntity copy = getClass().getDeclaredConstructor().newInstance();
                copy.read(toJson());
                return copy;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public JSONObject toJson() {
            try {
                JSONObject json = new JSONObject();
                json.put("label", label);
                // An empty uri map or empty extras are left out of the JSON, and read treats their
                // absence as empty.
                if (!uriMap.isEmpty()) json.put("uris", new JSONObject(uriMap));
                if (!extras.isEmpty()) json.put("extras", extras.toJson());
                return json;
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        void read(JSONObject json) {
            // Null input leaves the entity unchanged, which lets fromJson pass array elements that
            // are not objects.
            if (json == null) return;
            label = json.optString("label", null);
            // Cleared before refilling, so read replaces the media instead of merging them.
            uriMap.clear();
            JSONObject uris = json.optJSONObject("uris");
            if (uris != null)
                for (String kind : toKeys(uris))
                    putUri(kind, uris.optString(kind, null));
            extras = Bundle.fromJson(json.optJSONObject("extras"));
        }

        static List<String> toKeys(JSONObject json) {
            List<String> keys = new ArrayList<>();
            // Collects the keys into a list; QSummary also uses this to read its contribution
            // counts.
            json.keys().forEachRemaining(keys::add);
            return keys;
        }

        @Override
        public String toString() {
            return toJson().toString();
        }
    }

    public static class Question extends QcmEntity {
        public Question() {
        }

        public Question(String label) {
            super(label);
        }
    }

    public static class Comment extends QcmEntity {
        public Comment() {
        }

        public Comment(String label) {
            super(label);
        }
    }

    /**
     * An answer choice: true or false, judged by its evaluation type (null or "equals",
     * "label_equals", "math_label_equals"), with or without letter case.
     */
    public static class Proposition extends QcmEntity {
        boolean truth;
        String evalType;
        boolean caseSensitive;

        public Proposition() {
        }

        public Proposition(String label) {
            super(label);
        }

        public Proposition(String label, boolean truth) {
            super(label);
            this.truth = truth;
        }

        public boolean getTruth() {
            return truth;
        }

        public void setTruth(boolean truth) {
            this.truth = truth;
        }

        public String getEvalType() {
            return evalType;
        }

        public void setEvalType(String evalType) {
            this.evalType = evalType;
        }

        public boolean isCaseSensitive() {
            return caseSensitive;
        }

        public void setCaseSensitive(boolean caseSensitive) {
            this.caseSensitive = caseSensitive;
        }

        /**
         * Takes the model proposition's content (label, media) and what it says about how it is
         * judged (eval type, case, extras), keeping this proposition's own truth.
         */
        public void fillAsModel(Proposition model) {
            if (model == null) return;
            // The uri map is refilled from the model's entries, not replaced by it, so later
            // changes to one proposition's media do not reach the other.
            label = model.label;
            uriMap.clear();
            uriMap.putAll(model.uriMap);
            evalType = model.evalType;
            caseSensitive = model.caseSensitive;
            extras = new Bundle(model.extras);
        }

        /**
         * Same label (by the model's case rule), same truth and same media.
         */
        public boolean sameAs(Proposition other) {
            if (other == null) return false;
            // Two null labels match and one null does not. Otherwise the labels are compared
            // trimmed, ignoring case unless this proposition is case-sensitive, so " Cat " matches
            // "cat" when caseSensitive is false. Only this proposition's flag is consulted, so
            // a.sameAs(b) and b.sameAs(a) can differ.
            boolean sameLabel = label == null || other.label == null ? label == other.label
                    : caseSensitive ? label.trim().equals(other.label.trim())
                    : label.trim().equalsIgnoreCase(other.label.trim());
            return sameLabel && truth == other.truth && uriMap.equals(other.uriMap);
        }

        @Override
        public JSONObject toJson() {
            try {
                JSONObject json = super.toJson();
                json.put("truth", truth);
                json.put("evalType", evalType);
                // caseSensitive is written only when true and read with default false, so it still
                // round-trips, while truth is always written.
                if (caseSensitive) json.put("caseSensitive", true);
                return json;
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        void read(JSONObject json) {
            super.read(json);
            // super.read returns on null, but execution continues here, so this method must stop
            // before reading its own fields.
            if (json == null) return;
            truth = json.optBoolean("truth", false);
            evalType = json.optString("evalType", null);
            caseSensitive = json.optBoolean("caseSensitive", false);
        }
    }
}
