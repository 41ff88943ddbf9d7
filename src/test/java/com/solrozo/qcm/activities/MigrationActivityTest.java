/*
 * Seeds the files/projects folder of the test application with packages, builds the migration
 * screen and polls the main looper until it either finishes or shows its "QDialog" fragment. The
 * success test checks three things: the packages can be read under the "recovered" storage path
 * and are gone from the source, a toast with the migrationDone text was shown, and the home
 * activity was started. The failure test writes a file that is not a package and expects the
 * failure dialog, with the screen still open.
 */
package com.solrozo.qcm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import app.dialog.CommonDialog;
import app.storage.AppStorage;

import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.QSummary;
import com.quasatro.quizzer.core.R;
import com.solrozo.qcm.engines.QcmMaker;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The migration screen moves the packages an earlier version left (files/projects) into the app's
 * storage, then leaves for home; a package it cannot read makes it show its failure dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class MigrationActivityTest {

    @org.junit.After
    public void letStartUpEnd() throws InterruptedException {
        host.StartUp.settle();
    }

    /**
     * Polls at most 200 times. Each pass advances the looper clock by 100 ms and sleeps 25 ms of
     * real time so background threads can progress. A condition that is never met ends the loop
     * after about 5 s without failing, leaving the asserts to report.
     */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(25);
        }
        // the dialog fills its views 50 ms after it is created
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    }

    static File projects() {
        // mkdirs lets seeding and checks work whether or not the folder exists; its result is
        // ignored because it returns false for an existing folder.
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "projects");
        dir.mkdirs();
        return dir;
    }

    @Test
    public void migratesThePackagesThenOpensHome() throws Exception {
        // Two packages show that the migration handles every file, not just the first.
        for (String title : new String[]{"Algebra", "History"})
            Quasatro.newQcmFile(Uri.fromFile(new File(projects(), title + ".qcm")).toString(), null, title, new QSummary.Config(), null);

        MigrationActivity migration = Robolectric.buildActivity(MigrationActivity.class).setup().get();
        idleUntil(migration::isFinishing);

        File migrated = AppStorage.fromPath(RuntimeEnvironment.getApplication(), "recovered").asFile();
        assertEquals("Algebra", Quasatro.read(Uri.fromFile(new File(migrated, "Algebra.qcm")).toString()).getSummary().getTitle());
        assertTrue(new File(migrated, "History.qcm").exists());
        // The source file being gone shows the package was moved, not copied.
        assertFalse(new File(projects(), "Algebra.qcm").exists());
        // the app's toasts show their text in their own view
        TextView toast = (TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(0);
        // Comparing with the resource string keeps the check valid for any translation.
        assertEquals(migration.getString(R.string.migrationDone), toast.getText().toString());
        Intent home = shadowOf(migration).getNextStartedActivity();
        assertEquals(QcmMaker.getHomeActivityClass().getName(), home.getComponent().getClassName());
    }

    @Test
    public void unreadablePackageShowsTheFailureDialog() throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(projects(), "Broken.qcm"))) {
            out.write("not a quiz package".getBytes());
        }

        MigrationActivity migration = Robolectric.buildActivity(MigrationActivity.class).setup().get();
        // The wait ends as soon as the fragment is added, before its views are filled; the final
        // idle in idleUntil covers that delay.
        idleUntil(() -> migration.getSupportFragmentManager().findFragmentByTag("QDialog") != null);

        CommonDialog failure = (CommonDialog) migration.getSupportFragmentManager().findFragmentByTag("QDialog");
        assertNotNull(failure);
        assertEquals(migration.getString(R.string.migrationFailedTitle), failure.getTitleView().getText().toString());
        // A failed package keeps the screen open so the dialog stays readable.
        assertFalse(migration.isFinishing());
    }
}
