/*
 * Captures a test's answer sheet for saving and reads one back from its JSON text. A sheet built
 * from a live test keeps a link to the test and to each exercise's own Sheet, so toString writes
 * the answers and rating as they stand at that moment. A sheet read by from has no such links and
 * writes back the values it read. Nested Sheet objects follow the same split: capture copies the
 * exercise's fields just before each toJson call.
 */
package com.quasatro.core.entities;

import com.quasatro.core.utils.Bundle;
import com.quasatro.core.utils.Rating;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer sheet of a test: for each exercise, the question it asks, the propositions shown and
 * the answers given, with the test's state, time left and rating. Its text form (toString, read
 * back by {@link #from(String)}) is what the "copysheet_state_to_restore" extra and .cpsx files
 * carry; {@link com.quasatro.core.utils.CopySheetUtils#restoreAsTest(CopySheet, Questionnaire)}
 * turns it back into a test of the questionnaire.
 */
public class CopySheet {
    public static final String TAG = "copy_sheet";

    String testId;
    String questionnaireId;
    String submissionType;
    int state;
    long timeLeft;
    Bundle extras = new Bundle();
    Rating rating;
    /**
     * Filled in exercise order by the constructor and in JSON order by from, so the position of a
     * sheet matches its exercise.
     */
    final List<Sheet> sheets = new ArrayList<>();
    Test test;

    CopySheet() {
    }

    /**
     * The scalar fields are copied once here, so state and timeLeft stay as they were at
     * construction. Extras and the sheets are the test's own objects, so later changes to them do
     * show up when the sheet is written.
     */
    CopySheet(Test test) {
        this.test = test;
        testId = test.id;
        questionnaireId = test.questionnaire.getId();
        submissionType = test.submissionType.name();
        state = test.state;
        timeLeft = test.timeLeft;
        extras = test.extras;
        for (Exercise exercise : test.exercises)
            sheets.add(exercise.sheet);
    }

    /**
     * Reads a copy sheet from its text form.
     *
     * @throws IllegalArgumentException when the text is no copy sheet
     */
    public static CopySheet from(String text) {
        try {
            JSONObject json = new JSONObject(text);
            CopySheet copySheet = new CopySheet();
            copySheet.testId = json.optString("id", null);
            copySheet.questionnaireId = json.optString("questionnaireId", null);
            copySheet.submissionType = json.optString("submissionType", null);
            // state, timeLeft, rating and sheets are required, and a missing one throws so the
            // text is rejected; the ids and the submission type are optional and come back null.
            copySheet.state = json.getInt("state");
            copySheet.timeLeft = json.getLong("timeLeft");
            copySheet.extras = Bundle.fromJson(json.optJSONObject("extras"));
            copySheet.rating = Rating.fromJson(json.getJSONObject("rating"));
            JSONArray sheets = json.getJSONArray("sheets");
            for (int i = 0; i < sheets.length(); i++)
                copySheet.sheets.add(Sheet.fromJson(sheets.getJSONObject(i)));
            return copySheet;
        } catch (JSONException | RuntimeException e) {
            // JSON errors and any runtime failure while reading are both wrapped, keeping the
            // underlying message.
            throw new errors.PrepareException("Not a copy sheet: " + e.getMessage(), e);
        }
    }

    public List<Sheet> getSheets() {
        return sheets;
    }

    public Rating getRating() {
        // A live test rates itself at call time, while a sheet read back returns the rating stored
        // in its text.
        return test != null ? test.getRating() : rating;
    }

    @Override
    public String toString() {
        try {
            JSONObject json = new JSONObject().put("id", testId).put("questionnaireId", questionnaireId)
                    .put("submissionType", submissionType).put("state", state).put("timeLeft", timeLeft)
                    .put("extras", extras.toJson()).put("rating", getRating().toJson());
            JSONArray array = new JSONArray();
            for (Sheet sheet : sheets)
                array.put(sheet.toJson());
            return json.put("sheets", array).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The sheet of one exercise.
     */
    public static class Sheet {
        String qcmId;
        int qcmIndex;
        int[] propositionIndexes;
        boolean treated;
        boolean prospected;
        Bundle extras;
        Rating rating;
        final List<Integer> answerSources = new ArrayList<>();
        final List<String> answerLabels = new ArrayList<>();
        final List<Boolean> answerTruths = new ArrayList<>();
        Exercise exercise;

        Sheet(Exercise exercise) {
            this.exercise = exercise;
        }

        Sheet() {
        }

        /**
         * The rating of the exercise as it stands, or as it was written for a sheet read back.
         */
        public Rating getRating() {
            // Passing false rates without marking the exercise treated, so writing a sheet leaves
            // the exercise unchanged; an untreated exercise still scores zero marks.
            return exercise != null ? exercise.getRating(exercise.ratingPolicy, false) : rating;
        }

        JSONObject toJson() throws JSONException {
            // Refreshes the stored fields from the live exercise so that the JSON matches its
            // current answers.
            if (exercise != null)
                capture();
            JSONArray indexes = new JSONArray(), answers = new JSONArray();
            for (int index : propositionIndexes)
                indexes.put(index);
            // The three answer lists are parallel: entry i of each one describes answer i.
            for (int i = 0; i < answerLabels.size(); i++)
                answers.put(new JSONObject().put("source", answerSources.get(i)).put("label", answerLabels.get(i))
                        .put("truth", answerTruths.get(i)));
            return new JSONObject().put("qcmId", qcmId).put("qcmIndex", qcmIndex).put("propositions", indexes)
                    .put("answers", answers).put("treated", treated).put("prospected", prospected)
                    .put("extras", extras.toJson()).put("rating", getRating().toJson());
        }

        /**
         * propositionIndexes and extras are taken by reference, not copied, while the answer lists
         * are cleared and rebuilt on every call.
         */
        private void capture() {
            qcmId = exercise.qcm.getId();
            qcmIndex = exercise.qcmIndex;
            propositionIndexes = exercise.propositionIndexes;
            treated = exercise.treated;
            prospected = exercise.prospected;
            extras = exercise.extras;
            answerSources.clear();
            answerLabels.clear();
            answerTruths.clear();
            for (Qcm.Proposition answer : exercise.answers) {
                // An answer not made from a shown proposition has no entry in the identity map and
                // is stored with source -1. Exercise.restore reads -1 as having no source and
                // rebuilds that answer from the first correct answer or from an empty proposition.
                Integer source = exercise.answerSources.get(answer);
                answerSources.add(source != null ? source : -1);
                answerLabels.add(answer.getLabel());
                answerTruths.add(answer.getTruth());
            }
        }

        static Sheet fromJson(JSONObject json) throws JSONException {
            Sheet sheet = new Sheet();
            sheet.qcmId = json.optString("qcmId", null);
            // qcmIndex, propositions, answers, treated, prospected and rating must be present; a
            // missing one throws a JSONException, which from then wraps.
            sheet.qcmIndex = json.getInt("qcmIndex");
            JSONArray indexes = json.getJSONArray("propositions");
            sheet.propositionIndexes = new int[indexes.length()];
            for (int i = 0; i < indexes.length(); i++)
                sheet.propositionIndexes[i] = indexes.getInt(i);
            JSONArray answers = json.getJSONArray("answers");
            for (int i = 0; i < answers.length(); i++) {
                JSONObject answer = answers.getJSONObject(i);
                sheet.answerSources.add(answer.getInt("source"));
                sheet.answerLabels.add(answer.optString("label", null));
                sheet.answerTruths.add(answer.getBoolean("truth"));
            }
            sheet.treated = json.getBoolean("treated");
            sheet.prospected = json.getBoolean("prospected");
            sheet.extras = Bundle.fromJson(json.optJSONObject("extras"));
            sheet.rating = Rating.fromJson(json.getJSONObject("rating"));
            return sheet;
        }
    }
}
