package com.solrozo.qcm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.bootstrap.EngineVerifier;

import com.quasatro.quizzer.core.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The launcher: it refuses to go on when the integrity check does not pass, and routes a .qcm file it is opened with to the previewer. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @org.junit.After
    public void letStartUpEnd() throws InterruptedException {
        host.StartUp.settle();
    }

    /** Runs the main looper (and its clock) until the condition holds (the engine starts on background threads). */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(25);
        }
        // the dialog fills its views 50 ms after it is created
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void launcherRunsTheIntegrityCheckupWhichRefusesAndStays() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        // The application started the verifier; its checkup reads the expected package, which is
        // not the one running here, so it ends in an error: the generic error, then the splash's own.
        idleUntil(() -> splash.getString(R.string.error_integrity_check).equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(EngineVerifier.STATE_INVALID, EngineVerifier.getInstance().getState());
        assertFalse(EngineVerifier.getInstance().isValid());
        assertTrue(ShadowToast.showedToast(splash.getString(R.string.unexpectedError)));
        // No way around it: nothing is opened and the splash stays.
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());
    }

    @Test
    public void viewIntentOfAQcmFileOpensItInThePreviewer() throws Exception {
        File quiz = new File(RuntimeEnvironment.getApplication().getCacheDir(), "My quiz.qcm");
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.demo);
             OutputStream out = new FileOutputStream(quiz)) {
            in.transferTo(out);
        }
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(quiz));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, view).setup().get();

        idleUntil(splash::isFinishing);

        Intent opened = shadowOf(splash).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(PreviewerActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(Uri.fromFile(quiz), opened.getData());
        assertTrue(splash.isFinishing());
        // Routed before the integrity check: its refusal is not shown.
        assertNull(splash.getSupportFragmentManager().findFragmentByTag("message"));
    }
}
