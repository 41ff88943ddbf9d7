package com.quasatro.core.entities;

import com.quasatro.core.interfaces.MarksPolicyDefinition;
import com.quasatro.core.interfaces.RatingPolicy;
import com.quasatro.core.utils.Bundle;
import com.quasatro.core.utils.Rating;
import com.quasatro.core.utils.SimpleRatingPolicy;
import com.quasatro.core.utils.ToolKits;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * One run of a questionnaire: its exercises, its state and the time left. The questionnaire's
 * config decides the questions (shuffled when random is enabled, at most the maximum per
 * session), the duration and the rating policy.
 */
public class Test {
    public static final int STATE_CREATED = 0, STATE_RUNNING = 1, STATE_PAUSED = 2, STATE_ABORTED = 3,
            STATE_TIME_OUT = 4, STATE_FINISHED = 5, STATE_RATED = 6;

    /**
     * How answers are submitted: one exercise after the other (an exercise left is treated), or
     * all together at the end.
     */
    public enum ExerciseSubmissionType {sequential, simultaneously}

    public int state = STATE_CREATED;
    /**
     * Milliseconds left, or -1 for a test without time limit.
     */
    public long timeLeft;
    final String id;
    final Questionnaire questionnaire;
    final ExerciseSubmissionType submissionType;
    final RatingPolicy ratingPolicy;
    final List<Exercise> exercises = new ArrayList<>();
    final Bundle extras = new Bundle();

    public Test(Questionnaire questionnaire, ExerciseSubmissionType submissionType) {
        this(ToolKits.generateID(), questionnaire, submissionType);
        List<Qcm> qcms = questionnaire.getQcms();
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < qcms.size(); i++)
            order.add(i);
        QSummary.Config config = questionnaire.getConfig();
        if (config != null && config.isRandomEnable())
            Collections.shuffle(order);
        int max = config != null ? config.getMaxQuestionCountPerSession() : 0;
        if (max > 0 && order.size() > max)
            order = order.subList(0, max);
        for (int index : order)
            exercises.add(new Exercise(qcms.get(index), index, null, ratingPolicy));
    }

    /**
     * The test a copy sheet was written for, rebuilt on its questionnaire with the answers, states
     * and time left the sheet holds.
     *
     * @throws IllegalArgumentException when a sheet names a question the questionnaire lacks
     */
    public Test(Questionnaire questionnaire, CopySheet copySheet) {
        this(copySheet.testId != null ? copySheet.testId : ToolKits.generateID(), questionnaire,
                copySheet.submissionType != null ? ExerciseSubmissionType.valueOf(copySheet.submissionType) : null);
        state = copySheet.state;
        timeLeft = copySheet.timeLeft;
        extras.putAll(copySheet.extras);
        List<Qcm> qcms = questionnaire.getQcms();
        for (CopySheet.Sheet sheet : copySheet.sheets) {
            int index = sheet.qcmIndex;
            if (index < 0 || index >= qcms.size() || !Objects.equals(qcms.get(index).getId(), sheet.qcmId)) {
                index = -1;
                for (int i = 0; i < qcms.size() && index < 0; i++)
                    if (Objects.equals(qcms.get(i).getId(), sheet.qcmId))
                        index = i;
            }
            if (index < 0)
                throw new IllegalArgumentException("The copy sheet does not fit the questionnaire: it has no question " + sheet.qcmId);
            Exercise exercise = new Exercise(qcms.get(index), index, sheet.propositionIndexes, ratingPolicy);
            exercise.restore(sheet);
            exercises.add(exercise);
        }
    }

    Test(String id, Questionnaire questionnaire, ExerciseSubmissionType submissionType) {
        this.id = id;
        this.questionnaire = questionnaire;
        this.submissionType = submissionType != null ? submissionType : ExerciseSubmissionType.simultaneously;
        this.ratingPolicy = createRatingPolicy(questionnaire);
        QSummary.Config config = questionnaire.getConfig();
        this.timeLeft = config != null && config.getDuration() > 0 ? config.getDuration() : -1;
    }

    /**
     * The policy the questionnaire's rating definition names; one mark per success without one.
     */
    static RatingPolicy createRatingPolicy(Questionnaire questionnaire) {
        QSummary.Config config = questionnaire.getConfig();
        RatingPolicyDefinition definition = config != null ? config.getRatingPolicyDefinition() : null;
        if (definition != null && SimpleRatingPolicy.TYPE_NAME.equals(definition.getType()))
            return new SimpleRatingPolicy(definition);
        if (definition != null && "marks_policy_compat".equals(definition.getType())) {
            try {
                return MarksPolicyDefinition.DEFAULT_DECODER.decode(definition.getTitle()).getPolicy(questionnaire);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return MarksPolicyDefinition.DEFAULT.getPolicy(questionnaire);
    }

    public String getId() {
        return id;
    }

    public Questionnaire getQuestionnaire() {
        return questionnaire;
    }

    public String getTitle() {
        return questionnaire.getTitle();
    }

    public ExerciseSubmissionType getSubmissionType() {
        return submissionType;
    }

    public List<Exercise> getExercises() {
        return exercises;
    }

    public Exercise getExercise(int index) {
        return exercises.get(index);
    }

    public int getExerciseCount() {
        return exercises.size();
    }

    public boolean isValid() {
        return questionnaire != null && !exercises.isEmpty();
    }

    public boolean isInfinite() {
        return timeLeft < 0;
    }

    public long getTimeLeft() {
        return timeLeft;
    }

    public RatingPolicy getRatingPolicy() {
        return ratingPolicy;
    }

    public Rating getExerciseRating(int index, boolean treat) {
        return exercises.get(index).getRating(ratingPolicy, treat);
    }

    /**
     * The sum of the exercise ratings; below zero only when the policy allows a negative final
     * score.
     */
    public Rating getRating() {
        Rating rating = new Rating(0, 0, 0, 0, 0);
        for (Exercise exercise : exercises)
            rating.append(exercise.getRating(ratingPolicy, false));
        return rating.setAllowNegativeReachedScore(ratingPolicy.isAllowNegativeFinalScore());
    }

    public CopySheet getCopySheet() {
        return new CopySheet(this);
    }

    public Bundle getExtras() {
        return extras;
    }

    public void putExtra(String key, String value) {
        extras.put(key, value);
    }

    public void putExtra(String key, long value) {
        extras.put(key, value);
    }

    public void putExtras(Bundle bundle) {
        extras.putAll(bundle);
    }

    public String getStringExtra(String key) {
        return extras.getString(key);
    }
}
