/*
 * Saves a one-question package, plays it through QRunner with the first answer chosen, and stops
 * to rate it. The copy sheet and its source package go to a .cpsx file through CPSXFile.write with
 * a password. CPSXFile.read with that password must give back the same copy sheet text, the source
 * title and the score, and another password throws EncryptionException.
 */
package com.quasatro.survey.core.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.quasatro.core.engines.QRunner;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.entities.Questionnaire;
import com.quasatro.core.entities.Test;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.security.SecurityManager;

import java.io.File;
import java.util.Collections;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The copy sheet of a finished test, written to a .cpsx file with a password, reads back with
 * that password, and is refused with another.
 */
@RunWith(RobolectricTestRunner.class)
public class CPSXFileTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @org.junit.Test
    public void aCopySheetFileOpensOnlyWithItsPassword() throws Exception {
        Qcm qcm = new Qcm("2 + 2?");
        qcm.addProposition(new Qcm.Proposition("4", true));
        qcm.addProposition(new Qcm.Proposition("5", false));
        QcmFile source = Quasatro.newQcmFile(folder.newFile("sums.qcm").getPath(), null, "Sums", null, null);
        Questionnaire questionnaire = source.getQuestionnaire();
        questionnaire.setQcms(Collections.singletonList(qcm));
        source.setQuestionnaire(questionnaire);
        source.save();

        QRunner runner = new QRunner();
        // The runner is prepared with the saved in-memory file, not one read back.
        runner.prepare(source, Test.ExerciseSubmissionType.simultaneously);
        runner.start();
        // The full score of 1 asserted below holds only if this first answer is the true
        // proposition, 4.
        runner.getTestManager().getCurrentTest().getExercise(0).getAnswers().get(0).setTruth(true);
        runner.stop();
        // The text is captured before writing, to compare with the text read back.
        String copySheet = runner.getTestManager().getTestCopySheet().toString();

        String path = new File(folder.getRoot(), "sums.cpsx").getPath();
        CPSXFile.write(path, runner.getTestManager().getTestCopySheet(), source, "s3cret");

        CPSXFile file = CPSXFile.read(path, "s3cret");
        assertEquals(copySheet, file.getCopySheet().toString());
        assertEquals("Sums", file.getSourceQcmFile().getTitle());
        // eval of 1 means the reached marks equal the maximum.
        assertEquals(1, file.getCopySheet().getRating().eval(), 1e-9);
        try {
            CPSXFile.read(path, "wrong");
            fail("a wrong password opened the copy sheet");
        } catch (SecurityManager.EncryptionException expected) {
        }
    }
}
