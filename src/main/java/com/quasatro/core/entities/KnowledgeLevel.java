/*
 * Adds a difficulty to a Subject and carries it through the Subject's JSON writing and reading,
 * with -1 standing for an unset difficulty both by default and when the JSON has no such key.
 */
package com.quasatro.core.entities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A level of knowledge (beginner, expert...) with a difficulty from 0 up; -1 means unset.
 */
public class KnowledgeLevel extends Subject implements Cloneable {
    int difficulty = -1;

    public KnowledgeLevel() {
    }

    public int getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(int difficulty) {
        this.difficulty = difficulty;
    }

    @Override
    public KnowledgeLevel clone() {
        try {
            return (KnowledgeLevel) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    JSONObject toJson() {
        try {
            return super.toJson().put("difficulty", difficulty);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    void read(JSONObject json) {
        super.read(json);
        // A missing or non-numeric "difficulty" reads as -1, the same value the field starts with,
        // so an unset level keeps -1 when written and read back.
        difficulty = json.optInt("difficulty", -1);
    }

    static KnowledgeLevel fromJson(JSONObject json) {
        // Null in gives null out, so a summary whose JSON has no "level" object is left without a
        // level.
        if (json == null) return null;
        KnowledgeLevel level = new KnowledgeLevel();
        level.read(json);
        return level;
    }
}
