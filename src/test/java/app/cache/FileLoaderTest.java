/*
 * Exercises three parts of FileLoader: its static rules on single Qcm objects, check on a freshly
 * saved package, and load of a package whose file was deleted. Packages are written into a
 * TemporaryFolder, which JUnit creates anew for each test.
 */
package app.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.Bundle;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The question rules the editor rests on, the checkup of a package, and a failed load. */
@RunWith(RobolectricTestRunner.class)
public class FileLoaderTest {

    @org.junit.After
    public void letStartUpEnd() throws InterruptedException {
        host.StartUp.settle();
    }
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    QcmFile savedPackage() throws Exception {
        String uri = "file://" + folder.getRoot().getAbsolutePath() + "/quiz.qcm";
        QcmFile file = Quasatro.newQcmFile(uri, null, "quiz", new QSummary.Config(), new Bundle());
        Qcm qcm = new Qcm("Capital of France?");
        qcm.addProposition(new Qcm.Proposition("Paris", true));
        file.getQuestionnaire().getQcms().add(qcm);
        file.save();
        return file;
    }

    @Test
    public void aQuestionIsCompleteWithAQuestionAndAProposition() {
        Qcm blank = new Qcm();
        Qcm questionOnly = new Qcm("Second?");
        Qcm complete = new Qcm("Capital of France?");
        // A proposition whose text is only a space does not make the question complete.
        complete.addProposition(new Qcm.Proposition(" ", false));
        assertFalse(FileLoader.isComplete(complete));
        complete.addProposition(new Qcm.Proposition("Paris", true));
        // Adding the non-blank, correct "Paris" proposition makes it complete.
        assertTrue(FileLoader.isComplete(complete));
        // A question text without propositions has content but is not complete, while a blank Qcm
        // has neither.
        assertFalse(FileLoader.isComplete(questionOnly));
        assertTrue(FileLoader.hasContent(questionOnly));
        assertFalse(FileLoader.hasContent(blank));

        com.quasatro.core.entities.Questionnaire questionnaire = new com.quasatro.core.entities.Questionnaire();
        List<Qcm> qcms = new ArrayList<>();
        qcms.add(complete);
        qcms.add(blank);
        qcms.add(questionOnly);
        questionnaire.setQcms(qcms);
        // Three questions go in. The blank one is dropped, leaving 2, and the blank proposition is
        // stripped from complete, taking it from 2 propositions to 1.
        FileLoader.removeBlanks(questionnaire, false);
        assertEquals(2, questionnaire.getQcms().size());
        assertEquals(1, complete.getPropositionCount());
    }

    @Test
    public void theCheckupListsTheMissingFields() throws Exception {
        try {
            // check must throw for this bare package; reaching fail means it accepted the package.
            FileLoader.check(savedPackage());
            fail();
        } catch (FileLoader.LoadException e) {
            // The problems must be recoverable and must carry exactly these three codes, in this
            // order.
            assertFalse(e.isUnrecoverable());
            List<Integer> codes = new ArrayList<>();
            for (FileLoader.ErrorItem item : e.getErrors())
                codes.add(item.getCode());
            assertEquals("[1001, 1004, 1005]", codes.toString());
        }
    }

    @Test
    public void aPackageWhoseFileIsGoneFailsAsMissing() throws Exception {
        // The package is read back through its URI before the file is deleted, so load runs on a
        // package whose file is gone.
        QcmFile read = Quasatro.read(savedPackage().getUriString());
        assertTrue(new File(folder.getRoot(), "quiz.qcm").delete());
        try {
            FileLoader.load(read);
            fail();
        } catch (FileLoader.LoadFailures e) {
            // The first failure must be a MissingFileFailure, and its cause is shown in the
            // message if the assertion fails. No PermissionFailure may appear.
            assertTrue(String.valueOf(e.get(0).getCause()), e.get(0) instanceof FileLoader.MissingFileFailure);
            assertFalse(e.contains(FileLoader.PermissionFailure.class));
        }
    }
}
