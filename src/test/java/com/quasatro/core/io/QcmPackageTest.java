/*
 * newPackage makes an unsaved QcmFile at a file URI in the temporary folder, holding a two-choice
 * question and a question with no propositions. One test adds a sound resource, saves, reads the
 * package back by URI, and checks the summary, the questions and the stored bytes. The other test
 * sets user and owner passwords, then checks the saved archive, the locked questionnaire and the
 * permission requests.
 */
package com.quasatro.core.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.security.SecurityManager;
import com.quasatro.core.utils.Bundle;
import com.quasatro.core.utils.QcmFileUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class QcmPackageTest {

    @org.junit.After
    public void letStartUpEnd() throws InterruptedException {
        host.StartUp.settle();
    }
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    QcmFile newPackage(String name) throws Exception {
        String uri = "file://" + folder.getRoot().getAbsolutePath() + "/" + name + ".qcm";
        QcmFile file = Quasatro.newQcmFile(uri, null, name, new QSummary.Config(), new Bundle());
        Qcm qcm = new Qcm("Capital of France?");
        qcm.addProposition(new Qcm.Proposition("Paris", true));
        qcm.addProposition(new Qcm.Proposition("Lyon", false));
        file.getQuestionnaire().getQcms().add(qcm);
        file.getQuestionnaire().getQcms().add(new Qcm("Second?"));
        return file;
    }

    @Test
    public void savedPackageReadsBackWithQuestionsAndResource() throws Exception {
        QcmFile file = newPackage("quiz");
        // Category sounds and name background_sound make the entry path
        // res/sounds/background_sound, and this entry becomes the summary's sound URI.
        file.getResEditor().set("sounds", new ByteArrayInputStream("ambiance".getBytes()), "background_sound");
        file.save();

        QcmFile read = Quasatro.read(file.getUriString());

        assertEquals("quiz", read.getSummary().getTitle());
        // The question without propositions still counts, giving 2.
        assertEquals(2, read.getSummary().getConfig().getTotalQuestionCount());
        assertEquals(file.getQuestionnaire().getQcms().toString(), read.getQuestionnaire().getQcms().toString());
        QPackage.Section.Entry sound = read.getResource().getEntry(read.getSummary().getSoundUri());
        assertEquals("res/sounds/background_sound", sound.getPath());
        assertEquals(1, read.getResource().getEntries("sounds").size());
        // try-with-resources closes the entry stream even if the assertion fails.
        try (InputStream in = sound.openInputStream()) {
            assertEquals("ambiance", new String(IOInterface.readAll(in), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void protectedPackageOpensOnlyWithItsPasswords() throws Exception {
        QcmFile file = newPackage("secret");
        file.getConfig().setUserPassword("user-pass");
        file.getConfig().setOwnerPassword("owner-pass");
        file.save();
        try (ZipFile zip = new ZipFile(QcmFileUtils.getIOFile(file))) {
            byte[] stored = IOInterface.readAll(zip.getInputStream(zip.getEntry("qcmbin")));
            // ISO-8859-1 maps every byte to one char, so contains searches the raw stored bytes
            // for the plain question text.
            assertFalse(new String(stored, StandardCharsets.ISO_8859_1).contains("Capital of France"));
        }

        QcmFile read = Quasatro.read(file.getUriString());
        assertTrue(read.isEncryptionProtected());
        try {
            read.getQuestionnaire();
            fail("read without password");
        } catch (SecurityManager.EncryptionException expected) {
        }
        try {
            // A wrong password throws rather than returning false.
            read.openEncryptionProtection("wrong");
            fail("opened with a wrong password");
        } catch (SecurityManager.EncryptionException expected) {
        }
        assertTrue(read.openEncryptionProtection("user-pass"));
        assertEquals("Capital of France?", read.getQuestionnaire().getQcm(0).getQuestion().getLabel());

        assertFalse(read.isUserHasPermission(63));
        // requestPermission answers a wrong owner password with false, not an exception. The user
        // password alone does not grant permission 63, while the owner password does, and
        // permission 20 is then held too.
        assertFalse(read.requestPermission(63, "wrong"));
        assertTrue(read.requestPermission(63, "owner-pass"));
        assertTrue(read.isUserHasPermission(20));
    }

}
