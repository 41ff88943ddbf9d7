/*
 * Drives the editor launch path under Robolectric. createPackage saves a one-question package in a
 * temporary folder, then an editor builder or play flow is started on it. The next started intent
 * is checked for the target activity class and the package's uri. Interceptors on EditorLauncher
 * are held statically and cleared after every test. The gate test shows that no activity starts
 * and the handle stays unsettled until the held request proceeds. The password test shows that a
 * package carrying an owner password yields no launch and an error on the handle.
 */
package com.android.qmaker.core.app.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;


import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Questionnaire;
import com.quasatro.core.io.QcmFile;
import com.solrozo.qcm.engines.QcmMaker;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;

/**
 * A package opened through the app's editor builder starts the question editor on the package's
 * uri; one opened through its play flow starts the player. An interceptor (a premium gate) may
 * hold the launch until it lets it proceed.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorLaunchTest {

    @org.junit.After
    public void letStartUpEnd() throws InterruptedException {
        host.StartUp.settle();
    }
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Builds a single open-type question with one correct proposition, places it in a new package
     * at the file's path and saves it before returning.
     */
    static QcmFile createPackage(File file) throws Exception {
        Qcm qcm = new Qcm("The capital of France?");
        qcm.setType("open");
        qcm.addProposition(new Qcm.Proposition("Paris", true));
        QcmFile qcmFile = Quasatro.newQcmFile(file.getPath(), null, "Basics", new QSummary.Config(), null);
        Questionnaire questionnaire = qcmFile.getQuestionnaire();
        questionnaire.setQcms(Collections.singletonList(qcm));
        qcmFile.setQuestionnaire(questionnaire);
        qcmFile.save();
        return qcmFile;
    }

    @After
    public void tearDown() {
        // Interceptors live in a static collection shared across tests, so they are cleared here;
        // otherwise a gate left by one test would hold every later launch.
        EditorLauncher.interceptors.clear();
    }

    @Test
    public void editorBuilderStartsTheQuestionEditorOnThePackage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        QcmFile qcmFile = createPackage(folder.newFile("basics.qcm"));

        EditorBuilder.EditorHandle handle = QcmMaker.getInstance().createEditorBuilder().setPackage(qcmFile).start(app);

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(EditorLauncher.EDITOR_ACTIVITY, intent.getComponent().getClassName());
        assertEquals(qcmFile.getUriString(), intent.getDataString());
        // With no interceptor the launch completes inside start, so the handle is already settled
        // without any looper idle.
        assertTrue(handle.isSettled());
    }

    @Test
    public void playFlowStartsThePlayerOnThePackage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        QcmFile qcmFile = createPackage(folder.newFile("basics.qcm"));

        QcmMaker.getInstance().createPlayFlow().setPackage(qcmFile).start(app);
        // The play flow gets a main-looper idle before its intent is read, while the editor
        // builder test needs none.
        shadowOf(Looper.getMainLooper()).idle();

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayFlow.PLAYER_ACTIVITY, intent.getComponent().getClassName());
        assertEquals(qcmFile.getUriString(), intent.getDataString());
    }

    @Test
    public void aGateThatTakesTheLaunchOverHoldsItUntilItProceeds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        QcmFile qcmFile = createPackage(folder.newFile("basics.qcm"));
        final EditorLauncher.Request[] held = new EditorLauncher.Request[1];
        // Returning true tells EditorLauncher that the interceptor has taken the launch over. The
        // request is kept so the test can release it later.
        EditorLauncher.addInterceptor(request -> {
            held[0] = request;
            return true;
        }, 0);

        EditorBuilder.EditorHandle handle = QcmMaker.getInstance().createEditorBuilder().setPackage(qcmFile).start(app);

        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(handle.isSettled());
        // Calling proceed on the held request is what starts the activity and settles the handle.
        held[0].proceed();
        assertNotNull(shadowOf(app).getNextStartedActivity());
        assertTrue(handle.isSettled());
    }

    @Test
    public void theQuestionEditorRefusesAProtectedPackageWithoutItsOwnerPassword() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        QcmFile qcmFile = createPackage(folder.newFile("locked.qcm"));
        qcmFile.getSummary().getConfig().setOwnerPassword("secret");
        qcmFile.save();
        // Reading the package back from its uri gives a fresh QcmFile that carries the saved owner
        // password, the state in which the editor builder receives a protected package.
        QcmFile locked = Quasatro.read(qcmFile.getUriString());

        EditorBuilder.EditorHandle handle = QcmMaker.getInstance().createEditorBuilder().setPackage(locked).start(app);

        assertNull(shadowOf(app).getNextStartedActivity());
        final Object[] error = new Object[1];
        // onError is registered after start has already failed, and the test expects the stored
        // error to reach this late listener at once.
        handle.onError(e -> error[0] = e);
        assertTrue(error[0] instanceof com.quasatro.core.security.SecurityManager.SecurityException);
    }
}
