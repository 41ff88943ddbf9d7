package com.quasatro.core.entities;

import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.interfaces.QcmTypeHandler;
import com.quasatro.core.interfaces.RatingPolicy;
import com.quasatro.core.utils.Bundle;
import com.quasatro.core.utils.Rating;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * One question of a running test: the propositions shown, the answers expected and the user's
 * answers. How answers are compared depends on the question type:
 * <ul>
 * <li>choice types (auto, select_all, select_each): answer i is proposition i, its truth is the
 * user's pick, compared with the truth of correct answer i;</li>
 * <li>put_in_order and the jumbled types: answer i must be the correct answer i;</li>
 * <li>match types: answers go by pairs (0,1), (2,3)..., each must be a pair of the question;</li>
 * <li>fill_in types: answer i is judged against correct answer i by its evaluator;</li>
 * <li>enumerate types: every correct answer must be given once, in any order;</li>
 * <li>open types: the single answer must match one of the correct answers.</li>
 * </ul>
 * The rating type of the question's {@link QcmTypeHandler} tells whether each success scores
 * (found_each, match_each), only the whole (found_all, match_all), or one success is enough
 * (found_one).
 */
public class Exercise {
    static final int KIND_CHOICE = 0, KIND_ORDER = 1, KIND_MATCH = 2, KIND_BLANKS = 3, KIND_ENUMERATION = 4, KIND_OPEN = 5;

    final Qcm qcm;
    /**
     * The index of the question in the questionnaire.
     */
    final int qcmIndex;
    final QcmTypeHandler typeHandler;
    final int kind;
    /**
     * Indexes, in the question, of the propositions shown, in the order shown.
     */
    final int[] propositionIndexes;
    final List<Qcm.Proposition> propositions = new ArrayList<>();
    final List<Qcm.Proposition> correctAnswers = new ArrayList<>();
    final List<Qcm.Proposition> answers = new ArrayList<>();
    /**
     * The shown proposition each answer was made from, for the answers made from one.
     */
    final Map<Qcm.Proposition, Integer> answerSources = new IdentityHashMap<>();
    final Bundle extras = new Bundle();
    boolean treated;
    boolean prospected;
    RatingPolicy ratingPolicy;
    CopySheet.Sheet sheet;

    /**
     * @param propositionIndexes the propositions to show, by index in the question and in the
     *                           order to show them; null to choose them as the question's limits
     *                           and randomization say
     */
    Exercise(Qcm qcm, int qcmIndex, int[] propositionIndexes, RatingPolicy ratingPolicy) {
        this.qcm = qcm;
        this.qcmIndex = qcmIndex;
        this.ratingPolicy = ratingPolicy;
        this.typeHandler = Quasatro.retrieveTypeHandler(qcm, QcmTypeHandler.DEFAULT);
        this.kind = kindOf(qcm);
        this.propositionIndexes = propositionIndexes != null ? propositionIndexes : choosePropositions();
        for (int index : this.propositionIndexes)
            propositions.add(Qcm.QcmEntity.copy(qcm.getProposition(index)));
        for (Qcm.Proposition proposition : propositions)
            if (!isTextKind() || proposition.getTruth())
                correctAnswers.add(proposition);
        resetAnswers(propositionIndexes == null);
        this.sheet = new CopySheet.Sheet(this);
    }

    static int kindOf(Qcm qcm) {
        String type = qcm.getType();
        if ("put_in_order".equals(type) || "jumbled_word".equals(type) || "jumbled_sentence".equals(type))
            return KIND_ORDER;
        if ("match_each_column".equals(type) || "match_all_column".equals(type))
            return KIND_MATCH;
        if ("fill_in_each_blank".equals(type) || "fill_in_all_blank".equals(type))
            return KIND_BLANKS;
        if ("enumerate_each".equals(type) || "enumerate_all".equals(type))
            return KIND_ENUMERATION;
        if (qcm.isTypeOpen() || "speech_recognition".equals(type))
            return KIND_OPEN;
        return KIND_CHOICE;
    }

    boolean isTextKind() {
        return kind == KIND_BLANKS || kind == KIND_ENUMERATION || kind == KIND_OPEN;
    }

    /**
     * Choice questions show at most the maximum of propositions, with at most the maximum of
     * true ones, and shuffle them as their randomization type says; other types show all of
     * them in their order.
     */
    private int[] choosePropositions() {
        List<Integer> trueOnes = new ArrayList<>(), falseOnes = new ArrayList<>(), chosen = new ArrayList<>();
        for (int i = 0; i < qcm.getPropositionCount(); i++)
            (qcm.getProposition(i).getTruth() ? trueOnes : falseOnes).add(i);
        boolean limited = false;
        if (kind == KIND_CHOICE && typeHandler.isTypeAllowPropositionRandomization()) {
            int maxTrue = qcm.getMaxTruePropositionPerExercise();
            int max = qcm.getMaxPropositionPerExercise();
            Collections.shuffle(trueOnes);
            Collections.shuffle(falseOnes);
            if (maxTrue > 0 && trueOnes.size() > maxTrue) {
                trueOnes = trueOnes.subList(0, maxTrue);
                limited = true;
            }
            chosen.addAll(trueOnes);
            for (int i = 0; i < falseOnes.size() && (max <= 0 || chosen.size() < max); i++)
                chosen.add(falseOnes.get(i));
            limited |= chosen.size() < qcm.getPropositionCount();
            String randomization = qcm.getPropositionRandomizationType();
            if (Qcm.PROPOSITION_RANDOMIZATION_TYPE_ALWAYS.equals(randomization)
                    || (Qcm.PROPOSITION_RANDOMIZATION_TYPE_IF_NEEDED.equals(randomization) && limited))
                Collections.shuffle(chosen);
            else
                Collections.sort(chosen);
        } else {
            for (int i = 0; i < qcm.getPropositionCount(); i++)
                chosen.add(i);
        }
        int[] indexes = new int[chosen.size()];
        for (int i = 0; i < indexes.length; i++)
            indexes[i] = chosen.get(i);
        return indexes;
    }

    /**
     * Puts the answers back to the state an untouched exercise starts with.
     *
     * @param prepare true to let the type handler reorder them (put in order, match)
     */
    void resetAnswers(boolean prepare) {
        answers.clear();
        answerSources.clear();
        if (kind == KIND_OPEN) {
            if (!correctAnswers.isEmpty())
                addAnswer(correctAnswers.get(0), propositions.indexOf(correctAnswers.get(0)));
        } else if (isTextKind()) {
            for (Qcm.Proposition correct : correctAnswers)
                addAnswer(correct, propositions.indexOf(correct));
        } else {
            for (int i = 0; i < propositions.size(); i++)
                addAnswer(propositions.get(i), i);
            if (prepare && kind != KIND_CHOICE)
                typeHandler.prepare(answers);
        }
    }

    private void addAnswer(Qcm.Proposition model, int source) {
        Qcm.Proposition answer = Qcm.QcmEntity.copy(model);
        if (kind == KIND_CHOICE)
            answer.setTruth(false);
        typeHandler.initializeDefaultState(answer);
        if (isTextKind())
            answer.setTruth(false);
        answers.add(answer);
        answerSources.put(answer, source);
    }

    /**
     * Gives the exercise back the answers and states a sheet holds.
     */
    void restore(CopySheet.Sheet sheet) {
        answers.clear();
        answerSources.clear();
        for (int i = 0; i < sheet.answerLabels.size(); i++) {
            int source = sheet.answerSources.get(i);
            Qcm.Proposition model = source >= 0 && source < propositions.size() ? propositions.get(source)
                    : !correctAnswers.isEmpty() ? correctAnswers.get(0) : new Qcm.Proposition("", false);
            Qcm.Proposition answer = Qcm.QcmEntity.copy(model);
            answer.setLabel(sheet.answerLabels.get(i));
            answer.setTruth(sheet.answerTruths.get(i));
            answers.add(answer);
            if (source >= 0)
                answerSources.put(answer, source);
        }
        treated = sheet.treated;
        prospected = sheet.prospected;
        if (sheet.extras != null)
            extras.putAll(sheet.extras);
    }

    public Qcm getQcm() {
        return qcm;
    }

    public String getQcmType() {
        return qcm.getType();
    }

    public String getId() {
        return qcm.getId();
    }

    public String getSignature() {
        return qcm.getSignature();
    }

    public Qcm.Question getQuestion() {
        return qcm.getQuestion();
    }

    public boolean hasComment() {
        return qcm.hasComment();
    }

    public Qcm.Comment getFirstComment() {
        return qcm.getFirstComment();
    }

    public boolean isCaseSensitive() {
        return qcm.isCaseSensitive();
    }

    public List<Qcm.Proposition> getPropositions() {
        return propositions;
    }

    public int getPropositionCount() {
        return propositions.size();
    }

    public boolean hasProposition() {
        return !propositions.isEmpty();
    }

    /**
     * The propositions as the question gives them, the models the answers are written after.
     */
    public List<Qcm.Proposition> getDefaultAnswers() {
        return propositions;
    }

    public List<Qcm.Proposition> getCorrectAnswers() {
        return correctAnswers;
    }

    public Qcm.Proposition getCorrectAnswer(int index) {
        return correctAnswers.get(index);
    }

    public List<Qcm.Proposition> getAnswers() {
        return answers;
    }

    public Qcm.Proposition getAnswer(int index) {
        return index < answers.size() ? answers.get(index) : null;
    }

    /**
     * Sets the single answer of the exercise (its first one).
     */
    public void setAnswer(Qcm.Proposition answer) {
        setAnswer(0, answer);
    }

    /**
     * Sets the text of the single answer: an empty text is no answer.
     */
    public void setAnswer(CharSequence text) {
        if (answers.isEmpty())
            addAnswer(new Qcm.Proposition("", false), -1);
        Qcm.Proposition answer = answers.get(0);
        answer.setLabel(text == null ? "" : text.toString());
        answer.setTruth(text != null && text.length() > 0);
    }

    public void setAnswer(int index, Qcm.Proposition answer) {
        if (index < answers.size())
            answers.set(index, answer);
        else
            answers.add(answer);
    }

    public void setTruth(int index, boolean truth) {
        answers.get(index).setTruth(truth);
    }

    /**
     * Puts the answers back as they were before the user touched them.
     */
    public void reset() {
        resetAnswers(kind != KIND_CHOICE);
    }

    public boolean isTreated() {
        return treated;
    }

    public void setTreated(boolean treated) {
        this.treated = treated;
    }

    public boolean isProspected() {
        return prospected;
    }

    public void setProspected(boolean prospected) {
        this.prospected = prospected;
    }

    public Bundle getExtras() {
        return extras;
    }

    public void putExtra(String key, long value) {
        extras.put(key, value);
    }

    public CopySheet.Sheet getSheet() {
        return sheet;
    }

    /**
     * The number of successes a full answer reaches: the true propositions of a choice, the
     * places of an order, the pairs of a match, the blanks or enumerated items, one for an open
     * question.
     */
    public int getExpectedSuccessCount() {
        switch (kind) {
            case KIND_CHOICE:
                int count = 0;
                for (Qcm.Proposition correct : correctAnswers)
                    if (correct.getTruth())
                        count++;
                return count;
            case KIND_MATCH:
                return correctAnswers.size() / 2;
            case KIND_OPEN:
                return correctAnswers.isEmpty() ? 0 : 1;
            default:
                return correctAnswers.size();
        }
    }

    /**
     * The successes, the failures (wrong choices or wrong answers given) and whether anything was
     * answered at all.
     */
    int[] count() {
        int success = 0, failure = 0, given = 0;
        switch (kind) {
            case KIND_CHOICE:
                for (int i = 0; i < correctAnswers.size() && i < answers.size(); i++) {
                    if (!answers.get(i).getTruth())
                        continue;
                    given++;
                    if (correctAnswers.get(i).getTruth())
                        success++;
                    else
                        failure++;
                }
                break;
            case KIND_ORDER:
                given = answers.size();
                for (int i = 0; i < correctAnswers.size() && i < answers.size(); i++)
                    if (correctAnswers.get(i).sameAs(answers.get(i)))
                        success++;
                failure = correctAnswers.size() - success;
                break;
            case KIND_MATCH:
                given = answers.size();
                for (int i = 0; i + 1 < answers.size(); i += 2) {
                    if (isPair(answers.get(i), answers.get(i + 1)))
                        success++;
                    else
                        failure++;
                }
                break;
            case KIND_BLANKS:
                for (int i = 0; i < correctAnswers.size() && i < answers.size(); i++) {
                    if (!isGiven(answers.get(i)))
                        continue;
                    given++;
                    if (Quasatro.retrievePropositionEvaluator(correctAnswers.get(i)).equals(correctAnswers.get(i), answers.get(i)))
                        success++;
                    else
                        failure++;
                }
                break;
            default:
                List<Qcm.Proposition> expected = new ArrayList<>(correctAnswers);
                for (Qcm.Proposition answer : answers) {
                    if (!isGiven(answer))
                        continue;
                    given++;
                    Qcm.Proposition found = null;
                    for (Qcm.Proposition correct : expected)
                        if (Quasatro.retrievePropositionEvaluator(correct).equals(correct, answer)) {
                            found = correct;
                            break;
                        }
                    if (found == null) {
                        failure++;
                    } else {
                        success++;
                        expected.remove(found);
                        if (kind == KIND_OPEN)
                            expected.clear();
                    }
                }
                if (kind == KIND_OPEN) {
                    success = Math.min(success, 1);
                    failure = success > 0 ? 0 : Math.min(failure, 1);
                }
        }
        return new int[]{success, failure, given};
    }

    private static boolean isGiven(Qcm.Proposition answer) {
        return answer.getLabel() != null && answer.getLabel().trim().length() > 0;
    }

    private boolean isPair(Qcm.Proposition a, Qcm.Proposition b) {
        for (int i = 0; i + 1 < correctAnswers.size(); i += 2) {
            Qcm.Proposition left = correctAnswers.get(i), right = correctAnswers.get(i + 1);
            if ((left.sameAs(a) && right.sameAs(b)) || (left.sameAs(b) && right.sameAs(a)))
                return true;
        }
        return false;
    }

    /**
     * Rates the answers with the policy. An exercise not yet treated scores no marks, though its
     * maximum and success counts are given.
     *
     * @param treat true to mark the exercise as treated first
     */
    public Rating getRating(RatingPolicy policy, boolean treat) {
        if (treat)
            treated = true;
        int[] count = count();
        int expected = getExpectedSuccessCount();
        boolean whole = !"found_each".equals(getRatingType()) && !"match_each".equals(getRatingType());
        Rating rating = whole
                ? policy.rate(1, count[0] >= expected && count[1] == 0 ? 1 : 0, count[0] >= expected && count[1] == 0 ? 0 : 1, count[2] == 0)
                : policy.rate(expected, count[0], count[1], count[2] == 0);
        return new Rating(treated ? rating.getReachedMarks() : 0, rating.getMaximumMarks(), count[0], expected, count[1]);
    }

    String getRatingType() {
        return kind == KIND_OPEN ? "found_one" : typeHandler.getRatingType(qcm);
    }
}
