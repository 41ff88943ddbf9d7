/*
 * Builds sample content: an empty package bound to a system and uri, and a seven-question
 * questionnaire whose questions are assembled by the qcm helper from alternating text and
 * right-or-wrong flags.
 */
package com.quasatro.core.utils;

import com.quasatro.core.engines.QSystem;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.entities.Questionnaire;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;

/**
 * Ready-made content: a blank package, and a demo questionnaire of seven questions showing the
 * answer types.
 */
public final class MockUps {

    private MockUps() {
    }

    /**
     * A new package with no question at the uri of the system, not stored yet.
     */
    public static QPackage qPackage(String uri, QSystem system) {
        // The package id comes from ToolKits.generateID applied to the uri, and the title starts
        // as the file's name.
        QSummary summary = new QSummary();
        summary.setId(ToolKits.generateID(uri));
        QcmFile file = new QcmFile(system, uri, summary);
        file.setTitle(file.getName());
        return file;
    }

    public static Questionnaire questionnaire() {
        Questionnaire questionnaire = new Questionnaire();
        questionnaire.setId(ToolKits.generateID());
        questionnaire.setTitle("Demo");
        questionnaire.getConfig().setSmartChoiceEnable(true);

        // The first question is given no type; the six others each name a different one.
        questionnaire.getQcms().add(qcm(null, "What is the capital of France?",
                "Paris", true, "London", false, "Berlin", false, "Madrid", false));
        questionnaire.getQcms().add(qcm("select_all", "Which of these are prime numbers?",
                "2", true, "3", true, "4", false, "9", false));
        questionnaire.getQcms().add(qcm("select_each", "Which of these are mammals?",
                "Whale", true, "Shark", false, "Bat", true, "Eagle", false));
        questionnaire.getQcms().add(qcm("open", "How many days are there in a week?",
                "7", true));
        questionnaire.getQcms().add(qcm("put_in_order", "Put these numbers in increasing order.",
                "1", true, "2", true, "3", true, "4", true));
        questionnaire.getQcms().add(qcm("fill_in_each_blank", "Water boils at ___ degrees Celsius and freezes at ___.",
                "100", true, "0", true));
        questionnaire.getQcms().add(qcm("match_each_column", "Match each country with its capital.",
                "Italy", true, "Rome", true, "Japan", true, "Tokyo", true));
        return questionnaire;
    }

    /**
     * Propositions come in pairs of a String and a Boolean; the loop stops once fewer than two
     * values remain, so a trailing odd value is dropped, and a value of another type fails its
     * cast with ClassCastException. For example, ("2", true, "4", false) gives a right "2" and a
     * wrong "4".
     */
    static Qcm qcm(String type, String question, Object... propositions) {
        Qcm qcm = new Qcm(question);
        qcm.setId(ToolKits.generateID());
        qcm.setType(type);
        for (int i = 0; i + 1 < propositions.length; i += 2)
            qcm.addProposition(new Qcm.Proposition((String) propositions[i], (Boolean) propositions[i + 1]));
        return qcm;
    }
}
