/*
 * Saves a one-question quiz to a temporary folder and opens it in ProjectViewerActivity through a
 * content URI served by HeldFiles. HeldFiles blocks each read until the test releases a latch
 * after the activity is built. The test then waits for the intro dialog of the overview
 * onboarding, declines it, and checks that the onboarding has ended and is recorded as shown. The
 * waitFor helper here is static and package-visible, and the other onboarding tests import it.
 */
package com.solrozo.qcm.onboardings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import app.dialog.CommonDialog;

import com.android.qmaker.core.uis.onboarding.OnboardingManager;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.Bundle;
import com.quasatro.quizzer.core.R;
import com.solrozo.qcm.activities.ProjectViewerActivity;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The project viewer starts its overview onboarding (registered by the app) the first time a package is shown. */
@RunWith(RobolectricTestRunner.class)
public class ProjectViewerOverviewOnboardingTest {
    /**
     * Gives the test a fresh directory that JUnit deletes afterwards; quiz.qcm is written into it
     * and served from it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Runs up to 200 rounds, each advancing the main looper by 100 ms of simulated time and
     * sleeping 10 ms of real time. That allows up to 20 s of looper time and about 2 s of real
     * time. Unlike a silent poll, it ends with an assertion, so a condition still false fails the
     * test with "timed out".
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Serves the test's files, each read held until the screen is built (as on a device, the read ends after onCreate). */
    public static class HeldFiles extends android.content.ContentProvider {
        /**
         * Holds a single count shared by every openFile call; reads stay blocked until the test
         * counts it down or 20 s pass. On timeout await just returns, and the read proceeds.
         */
        static final CountDownLatch built = new CountDownLatch(1);
        /**
         * Assigned by the test before the provider is registered; openFile resolves every
         * requested name inside it.
         */
        static File folder;
        @Override public boolean onCreate() { return true; }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            try {
                built.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new java.io.FileNotFoundException(e.toString());
            }
            return ParcelFileDescriptor.open(new File(folder, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * Only openFile is exercised, so the other operations return null or 0 and do nothing.
         */
        @Override public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void projectViewerPlaysItsOverviewOnce() throws Exception {
        QcmFile file = Quasatro.newQcmFile("file://" + folder.getRoot().getAbsolutePath() + "/quiz.qcm", null, "quiz", new QSummary.Config(), new Bundle());
        file.getQuestionnaire().getQcms().add(new Qcm("Capital of France?"));
        file.save();
        HeldFiles.folder = folder.getRoot();
        // The authority "held.files" must match the host of the content URI built on the next
        // line, or the viewer's read would not reach this provider.
        Robolectric.setupContentProvider(HeldFiles.class, "held.files");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProjectViewerActivity.class).setData(Uri.parse("content://held.files/quiz.qcm"));
        ProjectViewerActivity activity = Robolectric.buildActivity(ProjectViewerActivity.class, intent).setup().get();
        // Until this point any read begun during setup() stays blocked; releasing it only now
        // makes the package load after the activity's creation.
        HeldFiles.built.countDown();
        // (the title is read only once the dialog shows: reading its window earlier would build it too soon)
        Supplier<CommonDialog> intro = () -> (CommonDialog) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof CommonDialog && ((CommonDialog) f).getDialog() != null && ((CommonDialog) f).getDialog().isShowing()
                        && activity.getString(R.string.onboarding_preview_title).equals(((CommonDialog) f).getTitleView().getText().toString()))
                .findFirst().orElse(null);

        // Waits until a showing CommonDialog has the onboarding preview title, so another dialog
        // showing first does not satisfy the wait.
        waitFor(() -> intro.get() != null);
        assertTrue(OnboardingManager.getInstance().isOnboardingShowing(activity));

        // declined: the onboarding ends and is not offered again
        intro.get().dismissWithButton(DialogInterface.BUTTON_NEGATIVE, true);
        // Gives the dismissal 500 ms of looper time to run through the onboarding before
        // asserting, with no further polling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(OnboardingManager.getInstance().isOnboardingShowing(activity));
        assertTrue(OnboardingManager.isShown("project_viewer", "overview"));
    }
}
