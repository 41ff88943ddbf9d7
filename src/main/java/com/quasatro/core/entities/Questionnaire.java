/*
 * Holds a questionnaire as its summary fields plus an ordered list of Qcm, and moves it between
 * objects, JSON and Android parcels. toJson adds a "qcms" array to the summary's JSON. read
 * restores the summary and then rebuilds the list from that array. clone, the summary constructor
 * and fromString all go through read. grantedPermissions is copied by hand after each read, and
 * the parcel writes it as an int after the text.
 */
package com.quasatro.core.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.quasatro.core.interfaces.IDHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The ordered questions of a package with its summary (title, config...). Its text (toString) is
 * the package entry "qcmbin": the summary's JSON with the questions under "qcms".
 */
public class Questionnaire extends QSummary implements Cloneable, Parcelable, IDHolder {
    /**
     * The list is owned by this object: setQcms copies into it rather than keeping the caller's
     * list. The getters hand it out live, so a caller's changes show here.
     */
    final List<Qcm> qcms = new ArrayList<>();

    public Questionnaire() {
    }

    /**
     * A questionnaire with no question, made of the summary (its config object is shared).
     */
    public Questionnaire(QSummary summary) {
        // A null summary leaves an empty questionnaire instead of failing.
        if (summary == null) return;
        // Setting the config after read replaces whatever read parsed with the summary's own
        // config object.
        read(summary.toJson());
        setConfig(summary.getConfig());
        grantedPermissions = summary.grantedPermissions;
    }

    /**
     * A questionnaire from its text, as written by toString.
     */
    public static Questionnaire fromString(String text) throws JSONException {
        Questionnaire questionnaire = new Questionnaire();
        questionnaire.read(new JSONObject(text));
        return questionnaire;
    }

    public List<Qcm> getQcms() {
        return qcms;
    }

    public List<Qcm> getQcmList() {
        return qcms;
    }

    public Qcm getQcm(int index) {
        return qcms.get(index);
    }

    public int getQuestionCount() {
        return qcms.size();
    }

    public boolean hasQcms() {
        return !qcms.isEmpty();
    }

    public void setQcms(List<Qcm> qcms) {
        // Passing the held list itself returns early, because clearing it first would empty it
        // before addAll copies from it.
        if (qcms == this.qcms) return;
        this.qcms.clear();
        if (qcms != null) this.qcms.addAll(qcms);
    }

    public void addQcmList(List<Qcm> qcms) throws java.io.IOException {
        if (qcms != null) this.qcms.addAll(qcms);
    }

    /**
     * The summary part alone (a new object).
     */
    public QSummary getSummary() {
        QSummary summary = new QSummary();
        // super.toJson leaves out the "qcms" array, so the summary gets no questions.
        summary.read(super.toJson());
        summary.grantedPermissions = grantedPermissions;
        return summary;
    }

    @Override
    public Questionnaire clone() {
        Questionnaire copy = new Questionnaire();
        // The copy is made through a JSON round trip, so its questions are rebuilt from their JSON
        // rather than shared by reference.
        copy.read(toJson());
        copy.grantedPermissions = grantedPermissions;
        return copy;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            JSONArray array = new JSONArray();
            for (Qcm qcm : qcms) array.put(qcm.toJson());
            json.put("qcms", array);
        } catch (JSONException e) {
            // Putting a JSONArray under a string key is not expected to fail, so the checked
            // exception becomes an unchecked one.
            throw new IllegalStateException(e);
        }
        return json;
    }

    @Override
    void read(JSONObject json) {
        super.read(json);
        // The list is cleared first so that a second read replaces the questions instead of
        // appending to them. A missing "qcms" array leaves the list empty.
        qcms.clear();
        JSONArray array = json.optJSONArray("qcms");
        for (int i = 0; array != null && i < array.length(); i++)
            qcms.add(Qcm.fromJson(array.optJSONObject(i)));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Written as its text, with the permissions granted in this session.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here, text then int, must match the reads in createFromParcel.
        dest.writeString(toString());
        dest.writeInt(grantedPermissions);
    }

    public static final Creator<Questionnaire> CREATOR = new Creator<Questionnaire>() {
        @Override
        public Questionnaire createFromParcel(Parcel in) {
            try {
                Questionnaire questionnaire = fromString(in.readString());
                questionnaire.grantedPermissions = in.readInt();
                return questionnaire;
            } catch (JSONException e) {
                // A text that is not valid JSON becomes an unchecked exception, because
                // createFromParcel cannot throw JSONException.
                throw new IllegalArgumentException(e);
            }
        }

        @Override
        public Questionnaire[] newArray(int size) {
            return new Questionnaire[size];
        }
    };
}
