/*
 * Checks the application object the manifest installs and its process-wide state. It must be the
 * QcmMaker singleton, with the system initializer run. A workspace mode set explicitly survives a
 * later apply call with a different mode and a false flag. The resumed activity is tracked only
 * until pause, while lookup by class lasts until destroy. Starting the engine returns the same
 * task object as ensuring it ready.
 */
package com.solrozo.qcm.engines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import app.analytics.SystemInitializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class QcmMakerTest {

    @org.junit.After
    public void letStartUpEnd() throws InterruptedException {
        host.StartUp.settle();
    }

    @Test
    public void manifestApplicationIsQcmMakerWithSystemInitializerRun() {
        Object app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof QcmMaker);
        // assertSame requires getInstance to return the very application object Robolectric
        // created.
        assertSame(app, QcmMaker.getInstance());
        assertTrue(SystemInitializer.isCreated());
    }

    @Test
    public void workspaceModeIsSingleUntilChosenAndKeptAfterwards() {
        assertEquals(QcmMaker.WorkspaceMode.SINGLE, QcmMaker.getWorkspaceMode());
        QcmMaker.setWorkspaceMode(QcmMaker.WorkspaceMode.DUAL);
        // With SINGLE and false, apply leaves the DUAL chosen just before it, so the explicit
        // choice wins over the applied mode.
        QcmMaker.applyWorkspaceMode(QcmMaker.WorkspaceMode.SINGLE, false);
        assertEquals(QcmMaker.WorkspaceMode.DUAL, QcmMaker.getWorkspaceMode());
    }

    @Test
    public void tracksTheResumedActivityUntilItIsDestroyed() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        QcmMaker app = QcmMaker.getInstance();
        assertSame(controller.get(), app.getCurrentActivity());
        // After pause, the current activity is null, yet the lookup by class still finds it; only
        // destroy clears that lookup.
        controller.pause();
        assertNull(app.getCurrentActivity());
        assertSame(controller.get(), app.getActivityOfClass(Activity.class));
        controller.stop().destroy();
        assertNull(app.getActivityOfClass(Activity.class));
    }

    @Test
    public void engineStartSettlesTheReadyTask() {
        QcmMaker app = QcmMaker.getInstance();
        // == compares identity, so both calls must hand back the same task object.
        assertTrue(app.startEngine() == app.ensureEngineReady());
        assertTrue(app.isInitialized());
    }
}
