package com.quasatro.quizzer.core.entities;

import com.quasatro.core.engines.Component;
import com.quasatro.core.engines.ComponentManager;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.entities.Questionnaire;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QPackageWrapper;
import com.quasatro.core.utils.Bundle;

import java.util.Map;

/**
 * A package played as a quiz: the time given to each exercise and, for the questions that set
 * none themselves, the most propositions and true answers an exercise shows. These settings are
 * the "quizzer" component of the package.
 */
public class Quiz extends QPackageWrapper {
    static final String NAMESPACE = "quizzer";
    static final String FIELD_TIME_PER_EXERCISE = "time_per_exercise";
    static final String FIELD_MAX_PROPOSITION_PER_EXERCISE = "max_proposition_per_exercise";
    static final String FIELD_MAX_TRUE_ANSWER_PER_EXERCISE = "max_true_answer_per_exercise";

    Questionnaire questionnaire;

    Quiz(QPackage qPackage) {
        super(qPackage);
    }

    /**
     * The package seen as a quiz; null for no package.
     */
    public static Quiz from(QPackage qPackage) {
        if (qPackage == null || qPackage instanceof Quiz)
            return (Quiz) qPackage;
        return new Quiz(qPackage);
    }

    int getInt(String key) {
        Component component = ComponentManager.getInstance().fetch(qPackage).getDeclaredComponent(NAMESPACE);
        return component != null ? component.getSummaryProperties().getInt(key, 0) : 0;
    }

    /**
     * Milliseconds per exercise. Unless the quiz sets its own, a package without a per-session
     * question count gives each exercise the time the project viewer set per question
     * ("computed_duration_per_question") or else its whole duration, as the previewer announces;
     * 0 when there is a per-session count (the player then splits the duration over it).
     */
    public long getTimePerExercise() {
        long time = getInt(FIELD_TIME_PER_EXERCISE);
        QSummary.Config config = getSummary() != null ? getSummary().getConfig() : null;
        if (time == 0 && config != null && config.getMaxQuestionCountPerSession() <= 0)
            time = Math.max(getSummary().getExtras().getLong("computed_duration_per_question", config.getDuration()), 0);
        return time;
    }

    public int getMaxPropositionPerCountExercise() {
        return getInt(FIELD_MAX_PROPOSITION_PER_EXERCISE);
    }

    public int getMaxTrueAnswerCountPerExercise() {
        return getInt(FIELD_MAX_TRUE_ANSWER_PER_EXERCISE);
    }

    /**
     * A copy of the package's questionnaire whose questions carry the quiz limits they do not set
     * themselves.
     */
    @Override
    public Questionnaire getQuestionnaire() {
        if (questionnaire == null) {
            Questionnaire copy = qPackage.getQuestionnaire().clone();
            int maxPropositions = getMaxPropositionPerCountExercise(), maxTrue = getMaxTrueAnswerCountPerExercise();
            for (Qcm qcm : copy.getQcms()) {
                if (maxPropositions > 0 && qcm.getMaxPropositionPerExercise() <= 0)
                    qcm.setMaxPropositionPerExercise(maxPropositions);
                if (maxTrue > 0 && qcm.getMaxTruePropositionPerExercise() <= 0)
                    qcm.setMaxTruePropositionPerExercise(maxTrue);
            }
            questionnaire = copy;
        }
        return questionnaire;
    }


    /**
     * Writes quiz settings into a package; the settings not given keep their value.
     */
    public static class DefinitionBuilder {
        final Bundle values = new Bundle();

        public DefinitionBuilder setMaxPropositionPerCountExercise(int max) {
            values.put(FIELD_MAX_PROPOSITION_PER_EXERCISE, max);
            return this;
        }

        public DefinitionBuilder setMaxTrueAnswerCountPerExercise(int max) {
            values.put(FIELD_MAX_TRUE_ANSWER_PER_EXERCISE, max);
            return this;
        }

        public Quiz create(QPackage qPackage) {
            Component.Definition definition = new Component.Definition(NAMESPACE);
            Component existing = ComponentManager.getInstance().fetch(qPackage).getDeclaredComponent(NAMESPACE);
            if (existing != null)
                for (Map.Entry<String, Object> property : existing.getSummaryProperties().entrySet())
                    definition.putSummaryProperty(property.getKey(), property.getValue());
            for (Map.Entry<String, Object> property : values.entrySet())
                definition.putSummaryProperty(property.getKey(), property.getValue());
            definition.declare(qPackage);
            return from(qPackage);
        }
    }
}
