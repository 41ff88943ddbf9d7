package com.quasatro.core.utils;

import com.quasatro.core.entities.CopySheet;
import com.quasatro.core.entities.Questionnaire;
import com.quasatro.core.entities.Test;

public abstract class CopySheetUtils {

    /**
     * Rebuilds the test a copy sheet was written for on its questionnaire.
     *
     * @throws IllegalArgumentException when the copy sheet does not fit the questionnaire
     */
    public static Test restoreAsTest(CopySheet copySheet, Questionnaire questionnaire) {
        return new Test(questionnaire, copySheet);
    }
}
