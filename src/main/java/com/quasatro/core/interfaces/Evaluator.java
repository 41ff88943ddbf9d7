/*
 * Compares a user's answer with one correct proposition in three ways: by trimmed labels alone, by
 * labels plus image and sound uris, or by the numeric value of labels read as arithmetic. All
 * three rely on labelsMatch. The math comparison parses each label with MathExpression, whose
 * methods call one another from lowest precedence (sum) to highest (unary) over one shared cursor,
 * pos. A label that fails to parse drops back to plain label matching.
 */
package com.quasatro.core.interfaces;

import com.quasatro.core.entities.Qcm;

import java.util.Objects;

/**
 * Judges a user's answer against one correct proposition. One evaluator per evaluation type,
 * found through {@link com.quasatro.core.engines.Quasatro#retrievePropositionEvaluator(Qcm.Proposition)}.
 * Labels are compared trimmed, and ignoring case unless the correct proposition is case
 * sensitive.
 */
public interface Evaluator {

    /**
     * "label_equals": the labels alone.
     */
    Evaluator LABEL_EQUALS = new Evaluator() {
        @Override
        public boolean equals(Qcm.Proposition correct, Qcm.Proposition answer) {
            return labelsMatch(correct, answer);
        }
    };

    /**
     * "equals", the default: the labels and the media the propositions carry.
     */
    Evaluator EQUALS = new Evaluator() {
        @Override
        public boolean equals(Qcm.Proposition correct, Qcm.Proposition answer) {
            return labelsMatch(correct, answer)
                    && Objects.equals(correct.getImageUri(), answer.getImageUri())
                    && Objects.equals(correct.getSoundUri(), answer.getSoundUri());
        }
    };

    /**
     * "math_label_equals": both labels read as arithmetic expressions with the same value, so
     * "1/2" matches "0.5". A label that is no expression falls back to label_equals.
     */
    Evaluator MATH_LABEL_EQUALS = new Evaluator() {
        @Override
        public boolean equals(Qcm.Proposition correct, Qcm.Proposition answer) {
            try {
                double expected = new MathExpression(correct.getLabel()).evaluate();
                double given = new MathExpression(answer.getLabel()).evaluate();
                // The tolerance is relative above 1 and absolute below it: for expected 0.5 the
                // bound is 1e-9, for 2000 it is 2e-6, so 0.1+0.2 still matches 0.3.
                return Math.abs(expected - given) <= 1e-9 * Math.max(1, Math.abs(expected));
            } catch (RuntimeException e) {
                return labelsMatch(correct, answer);
            }
        }
    };

    boolean equals(Qcm.Proposition correct, Qcm.Proposition answer);

    static boolean labelsMatch(Qcm.Proposition correct, Qcm.Proposition answer) {
        String expected = correct.getLabel(), given = answer.getLabel();
        // Two null labels match; a null label never matches a non-null one.
        if (expected == null || given == null)
            return expected == given;
        expected = expected.trim();
        given = given.trim();
        // Case sensitivity is read from the correct proposition only.
        return correct.isCaseSensitive() ? expected.equals(given) : expected.equalsIgnoreCase(given);
    }

    /**
     * Numbers (dot or comma decimals), + - * / ^ and parentheses.
     */
    final class MathExpression {
        final String text;
        int pos;

        MathExpression(String text) {
            // Spaces are dropped and commas become dots before parsing, so "1, 5" reads as 1.5.
            this.text = text.replace(" ", "").replace(',', '.');
        }

        double evaluate() {
            double value = sum();
            // Text left after the top-level sum, such as the ')' in "2)", is rejected rather than
            // ignored.
            if (pos != text.length())
                throw new IllegalArgumentException("Unexpected '" + text.charAt(pos) + "' in " + text);
            return value;
        }

        private double sum() {
            double value = product();
            // The loop folds left to right, so "8-3-2" gives (8-3)-2 = 3.
            while (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-'))
                value = text.charAt(pos++) == '+' ? value + product() : value - product();
            return value;
        }

        private double product() {
            double value = power();
            while (pos < text.length() && (text.charAt(pos) == '*' || text.charAt(pos) == '/'))
                value = text.charAt(pos++) == '*' ? value * power() : value / power();
            return value;
        }

        private double power() {
            double value = unary();
            if (pos < text.length() && text.charAt(pos) == '^') {
                pos++;
                // Recursing on the right makes ^ right-associative: "2^3^2" is 2^9 = 512. The base
                // comes from unary, so "-2^2" gives 4.
                value = Math.pow(value, power());
            }
            return value;
        }

        private double unary() {
            if (pos < text.length() && (text.charAt(pos) == '-' || text.charAt(pos) == '+'))
                return text.charAt(pos++) == '-' ? -unary() : unary();
            if (pos < text.length() && text.charAt(pos) == '(') {
                pos++;
                double value = sum();
                // The short-circuit advances pos only when a character is there to check.
                if (pos >= text.length() || text.charAt(pos++) != ')')
                    throw new IllegalArgumentException("Missing ')' in " + text);
                return value;
            }
            int start = pos;
            // A run with no digits, such as "x" or an empty label, or a malformed one such as
            // "1.2.3", makes parseDouble throw.
            while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.'))
                pos++;
            return Double.parseDouble(text.substring(start, pos));
        }
    }
}
