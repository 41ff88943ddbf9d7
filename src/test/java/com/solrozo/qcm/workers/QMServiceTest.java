/*
 * Runs QMService on legacy external storage with read and write access granted and checks two
 * effects. In the first test, a quiz package created in the public Downloads folder after the
 * service starts yields exactly one notification whose big text names it. In the second, a package
 * already in the workspace before the service's first start reaches the media scanner. Both tests
 * drive the service's asynchronous work with settle and destroy the service at the end.
 */
package com.solrozo.qcm.workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import app.qcm.QcmManager;

import com.quasatro.core.engines.Quasatro;
import com.solrozo.qcm.activities.HomeActivityTest;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

@RunWith(RobolectricTestRunner.class)
public class QMServiceTest {

    /**
     * Always runs all 50 rounds, each draining the main looper and sleeping 10 ms, about 0.5 s. It
     * takes no condition, so whatever the assertions after it need must have happened within that
     * time.
     */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void aPackageWrittenInTheLibraryIsAnnounced() throws Exception {
        // A device with legacy shared storage, read and write granted: the service may watch it.
        Application app = RuntimeEnvironment.getApplication();
        // Storage mode and permissions are set before create(), so the service sees them from its
        // start.
        ShadowEnvironment.setIsExternalStorageLegacy(true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ServiceController<QMService> service = Robolectric.buildService(QMService.class).create();
        settle();
        assertTrue(QMService.isRunning());

        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        // The title "Capitals" is what the posted notification's big text is checked for below.
        Quasatro.newQcmFile(new File(downloads, "capitals.qcm").toURI().toString(), null, "Capitals", null, null);
        settle();

        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Exactly one notification is expected, so a repeated announcement of the same package
        // would fail here.
        assertEquals(1, posted.size());
        assertTrue(posted.get(0).extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString().contains("Capitals"));
        service.destroy();
    }

    /** A first start, with no start recorded yet, scans the files of the library. */
    @Test
    public void theFirstStartScansTheLibrary() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setIsExternalStorageLegacy(true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HomeActivityTest home = new HomeActivityTest();
        home.setUp();
        home.newPackage("capitals.qcm", "Capitals", null);
        // Confirms the workspace already holds the package before the service starts, so the scan
        // check below measures only the service's first-start scan.
        assertEquals(1, QcmManager.getWorkspace().search("Capitals").size());

        ServiceController<QMService> service = Robolectric.buildService(QMService.class).create();
        settle();
        // The expected path is the workspace's first local directory joined with capitals.qcm, in
        // absolute form, to match the paths the media scanner recorded.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(new File(QcmManager.getWorkspace().getLocalDirectories().get(0), "capitals.qcm").getAbsolutePath()));
        service.destroy();
    }
}
