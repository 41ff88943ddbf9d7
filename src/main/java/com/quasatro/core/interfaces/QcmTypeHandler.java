/*
 * Supplies one shared, stateless handler per question type, each giving four answers for a Qcm:
 * how a new proposition starts, which rating string scores the question, how prepare rearranges
 * the proposition list in place, and whether general proposition randomization is allowed.
 * Ordering questions are shuffled until nothing stays in its original slot. Matching questions
 * split an alternating list of pairs into two columns and reshuffle until no pair sits side by
 * side. DEFAULT is simply SELECT_EACH.
 */
package com.quasatro.core.interfaces;

import com.quasatro.core.entities.Qcm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public interface QcmTypeHandler {
    /**
     * All propositions are judged together ("found_all"), with no default state, no reordering,
     * and general randomization allowed.
     */
    QcmTypeHandler SELECT_ALL = new QcmTypeHandler() {
        @Override
        public void initializeDefaultState(Qcm.Proposition state) {

        }

        @Override
        public String getRatingType(Qcm qcm) {
            return "found_all";
        }

        @Override
        public void prepare(List<Qcm.Proposition> propositions) {

        }

        @Override
        public boolean isTypeAllowPropositionRandomization() {
            return true;
        }
    };
    QcmTypeHandler SELECT_EACH = new QcmTypeHandler() {

        @Override
        public void initializeDefaultState(Qcm.Proposition proposition) {

        }

        @Override
        public String getRatingType(Qcm qcm) {
            // Example: 3 propositions rate as "found_each", a single proposition as "found_all".
            return qcm.getPropositionCount() > 1 ? "found_each" : "found_all";
        }

        @Override
        public void prepare(List<Qcm.Proposition> propositions) {

        }

        @Override
        public boolean isTypeAllowPropositionRandomization() {
            return true;
        }
    };
    /**
     * Alias of the SELECT_EACH instance, not a separate handler.
     */
    QcmTypeHandler DEFAULT = SELECT_EACH;
    QcmTypeHandler OPEN_ENDED = new QcmTypeHandler() {
        @Override
        public void initializeDefaultState(Qcm.Proposition state) {
            // Open-ended, fill-in and enumerate types start each proposition with a blank label
            // instead of preset text.
            state.setLabel("");
        }

        @Override
        public String getRatingType(Qcm qcm) {
            return "found_one";
        }

        @Override
        public void prepare(List<Qcm.Proposition> propositions) {

        }

        @Override
        public boolean isTypeAllowPropositionRandomization() {
            return false;
        }
    };
    QcmTypeHandler PUT_IN_ORDER = new QcmTypeHandler() {
        @Override
        public void initializeDefaultState(Qcm.Proposition state) {

        }

        @Override
        public String getRatingType(Qcm qcm) {
            return "found_all";
        }

        @Override
        public void prepare(List<Qcm.Proposition> propositions) {
            // Starts at 1, so the tenth shuffle reaches the limit check and is kept without being
            // tested.
            int shuffleCount = 1;
            // Snapshot of the incoming order, used to spot propositions a shuffle left in place.
            List<Qcm.Proposition> copy = new ArrayList<>(propositions);
            boolean reshuffle = true;

            // Reshuffle until no proposition keeps its original position, with at most 10 shuffles
            while (reshuffle) {
                // Shuffles the caller's list itself, so the caller sees the new order.
                Collections.shuffle(propositions);

                // With fewer than 3 propositions a single shuffle is kept as is, e.g. [a, b] may
                // stay [a, b].
                if (shuffleCount >= 10 || copy.size() < 3)
                    break;

                shuffleCount++;
                reshuffle = false;

                for (int i = 0; i < propositions.size(); i++) {
                    // Reference comparison: a proposition counts as unmoved only if the very same
                    // object sits at index i.
                    if (propositions.get(i) == copy.get(i)) {
                        reshuffle = true;
                        break;
                    }
                }
            }
        }

        @Override
        public boolean isTypeAllowPropositionRandomization() {
            return false;
        }
    };

    QcmTypeHandler FILL_IN_EACH_BLANK = new QcmTypeHandler() {

        @Override
        public void initializeDefaultState(Qcm.Proposition state) {
            state.setLabel("");
        }

        @Override
        public String getRatingType(Qcm qcm) {
            return "found_each";
        }

        @Override
        public void prepare(List<Qcm.Proposition> propositions) {

        }

        @Override
        public boolean isTypeAllowPropositionRandomization() {
            return false;
        }
    };
    QcmTypeHandler FILL_IN_ALL_BLANK = new QcmTypeHandler() {

        @Override
        public void initializeDefaultState(Qcm.Proposition state) {
            state.setLabel("");
        }

        @Override
        public String getRatingType(Qcm qcm) {
            return "found_all";
        }

        @Override
        public void prepare(List<Qcm.Proposition> propositions) {

        }

        @Override
        public boolean isTypeAllowPropositionRandomization() {
            return false;
        }
    };

    QcmTypeHandler ENUMERATE_EACH = new QcmTypeHandler() {
        @Override
        public void initializeDefaultState(Qcm.Proposition state) {
            state.setLabel("");
        }

        @Override
        public String getRatingType(Qcm qcm) {
            return "found_each";
        }

        @Override
        public void prepare(List<Qcm.Proposition> propositions) {

        }

        @Override
        public boolean isTypeAllowPropositionRandomization() {
            return false;
        }
    };

    QcmTypeHandler ENUMERATE_ALL = new QcmTypeHandler() {
        @Override
        public void initializeDefaultState(Qcm.Proposition state) {
            state.setLabel("");
        }

        @Override
        public String getRatingType(Qcm qcm) {
            return "found_all";
        }

        @Override
        public void prepare(List<Qcm.Proposition> propositions) {

        }

        @Override
        public boolean isTypeAllowPropositionRandomization() {
            return false;
        }
    };

    /**
     * Matching type: the list holds consecutive pairs, each even-indexed proposition followed by
     * its partner, and prepare splits them into two columns.
     */
    QcmTypeHandler TYPE_MATCH_EACH_COLUMN = new QcmTypeHandler() {
        // Reshuffles both columns until no linked pair ends up side by side, then interleaves them into output
        private boolean shuffleProposition(HashMap<Qcm.Proposition, Qcm.Proposition> linking, List<Qcm.Proposition> column1, List<Qcm.Proposition> column2, List<Qcm.Proposition> output) {

            // Both columns need at least 2 entries; otherwise false is returned and output stays
            // untouched, since clearing comes after this check.
            if (column1.size() > 1 && column2.size() > 1) {
                Collections.shuffle(column1);
                Collections.shuffle(column2);
                // Output is the caller's list, which can be cleared because the columns hold their
                // own copies; clearing on every attempt also drops the partial interleaving of a
                // rejected one.
                output.clear();

                for (int i = 0; i < column2.size(); i++) {
                    // Finds the partner of column2's entry through the HashMap, so Proposition's
                    // equals and hashCode apply, and compares it by reference with column1's entry
                    // at the same index; a match restarts with a fresh shuffle by recursion.
                    if (linking.get(column2.get(i)) == column1.get(i)) {
                        return shuffleProposition(linking, column1, column2, output);
                    }

                    output.add(column1.get(i));
                    output.add(column2.get(i));
                }

                // For an odd count column1 holds one extra element, which goes last: [A, a, B, b,
                // C] gives column1 [A, B, C], column2 [a, b], and C follows the two interleaved
                // pairs.
                if (column1.size() > column2.size())
                    output.add(column1.get(column2.size()));

                return true;
            }

            return false;
        }

        @Override
        public void initializeDefaultState(Qcm.Proposition state) {

        }

        @Override
        public String getRatingType(Qcm qcm) {
            return "match_each";
        }

        @Override
        public void prepare(List<Qcm.Proposition> propositions) {
            // Only lists longer than 2 are split, yet a list of 3 gives a column2 of size 1, so
            // shuffleProposition leaves it unchanged.
            if (propositions != null && propositions.size() > 2) {
                List<Qcm.Proposition> column1 = new ArrayList<>();
                List<Qcm.Proposition> column2 = new ArrayList<>();
                HashMap<Qcm.Proposition, Qcm.Proposition> linking = new HashMap<>();

                for (int i = 0; i < propositions.size(); i++) {
                    if (i % 2 == 0) {
                        column1.add(propositions.get(i));
                    } else {
                        column2.add(propositions.get(i));
                        // Maps each odd-indexed proposition to the one just before it, its
                        // expected partner.
                        linking.put(propositions.get(i), propositions.get(i - 1));
                    }
                }

                shuffleProposition(linking, column1, column2, propositions);
            }
        }

        @Override
        public boolean isTypeAllowPropositionRandomization() {
            return false;
        }
    };

    /**
     * Same pairing and column shuffle as TYPE_MATCH_EACH_COLUMN, rated "match_all" instead of
     * "match_each".
     */
    QcmTypeHandler TYPE_MATCH_ALL_COLUMN = new QcmTypeHandler() {
        // Reshuffles both columns until no linked pair ends up side by side, then interleaves them into output
        private boolean shuffleProposition(HashMap<Qcm.Proposition, Qcm.Proposition> linking, List<Qcm.Proposition> column1, List<Qcm.Proposition> column2, List<Qcm.Proposition> output) {
            // A single pair can never be separated
            if (column1.size() < 2 || column2.size() < 2)
                return false;

            Collections.shuffle(column1);
            Collections.shuffle(column2);
            output.clear();

            for (int i = 0; i < column2.size(); i++) {
                if (linking.get(column2.get(i)) == column1.get(i)) {
                    return shuffleProposition(linking, column1, column2, output);
                }

                output.add(column1.get(i));
                output.add(column2.get(i));
            }

            if (column1.size() > column2.size())
                output.add(column1.get(column2.size()));

            return true;
        }

        @Override
        public void initializeDefaultState(Qcm.Proposition state) {

        }

        @Override
        public String getRatingType(Qcm qcm) {
            return "match_all";
        }

        @Override
        public void prepare(List<Qcm.Proposition> propositions) {
            // Unlike the each-column variant there is no null or size guard: propositions must be
            // non-null, and short lists are left alone only by shuffleProposition's size check.
            List<Qcm.Proposition> column1 = new ArrayList<>();
            List<Qcm.Proposition> column2 = new ArrayList<>();
            HashMap<Qcm.Proposition, Qcm.Proposition> linking = new HashMap<>();

            for (int i = 0; i < propositions.size(); i++) {
                if (i % 2 == 0) {
                    column1.add(propositions.get(i));
                } else {
                    column2.add(propositions.get(i));
                    linking.put(propositions.get(i), propositions.get(i - 1));
                }
            }

            shuffleProposition(linking, column1, column2, propositions);
        }

        @Override
        public boolean isTypeAllowPropositionRandomization() {
            return false;
        }
    };


    /**
     * Sets a proposition's starting state; the fill-in, enumerate and open-ended handlers blank
     * its label, the others do nothing.
     */
    void initializeDefaultState(Qcm.Proposition state);

    String getRatingType(Qcm qcm);

    /**
     * Reorders the given list in place; among these handlers only PUT_IN_ORDER and the two
     * matching ones may change it.
     */
    void prepare(List<Qcm.Proposition> propositions);

    /**
     * Returns true only for SELECT_ALL and SELECT_EACH.
     */
    boolean isTypeAllowPropositionRandomization();
}
