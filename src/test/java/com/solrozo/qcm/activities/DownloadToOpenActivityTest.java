/*
 * Robolectric tests of DownloadToOpenActivity, each building it through open(), which points the
 * shadowed shared storage at a temporary folder, marks the active network as reaching the internet
 * and passes the URL (and an optional folder type) in the intent. Each test then checks the
 * request recorded by the shadowed DownloadManager and the toasts shown. A MockWebServer only
 * supplies real http URLs for the intent. After each test the app's start-up task is settled, and
 * toastShown scans every toast because that task may show its own.
 */
package com.solrozo.qcm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.quasatro.quizzer.core.R;
import com.solrozo.qcm.engines.QcmMaker;

import java.io.File;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

/** DownloadToOpenActivity hands a .qcm URL to the platform's DownloadManager (into the public Downloads) or to a viewer. */
@RunWith(RobolectricTestRunner.class)
public class DownloadToOpenActivityTest {

    @org.junit.After
    public void letStartUpEnd() throws InterruptedException {
        host.StartUp.settle();
    }

    /**
     * Whether a toast with this text was shown: a plain one, or the app's own (a view holding a
     * text). The app's start-up task may show its own toast meanwhile, so the last one is not enough.
     */
    static boolean toastShown(String text) {
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            View view = toast.getView();
            // Walks down first children to a leaf, so a custom layout such as a group wrapping an
            // icon group and a text still reaches its first leaf view.
            while (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0)
                view = ((ViewGroup) view).getChildAt(0);
            // A toast with no custom view gives null here, which fails instanceof, so plain toasts
            // are left to the check below.
            if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
                return true;
        }
        // Covers toasts made with plain text, which the loop above cannot read.
        return ShadowToast.showedToast(text);
    }

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private DownloadToOpenActivity open(Uri uri, String dirType) {
        // A device's shared storage: the public directories (Download...) are inside it.
        ShadowEnvironment.setExternalStorageDirectory(storage.getRoot().toPath());
        // Both roots are the temp folder, so public directories such as Download resolve inside it
        // and the destination path can be checked.
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.getRoot().toPath());
        // Online: the active network reaches the internet.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // The capabilities are bound to the active network, so a connectivity check made by the
        // activity finds it online.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownloadToOpenActivity.class).setData(uri);
        // With null the extra is absent, which is the case the workspace test relies on.
        if (dirType != null)
            intent.putExtra(DownloadToOpenActivity.EXTRA_DIR_TYPE, dirType);
        return Robolectric.buildActivity(DownloadToOpenActivity.class, intent).setup().get();
    }

    @Test
    public void downloadsAQcmIntoDownloadsWithTheDownloadManager() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            server.start();
            Uri url = Uri.parse(server.url("/quizzes/demo.qcm").toString());
            DownloadToOpenActivity activity = open(url, Environment.DIRECTORY_DOWNLOADS);

            DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            ShadowDownloadManager shadow = shadowOf(manager);
            // Exactly one request: a second one would mean the URL was enqueued twice.
            assertEquals(1, shadow.getRequestCount());
            ShadowDownloadManager.ShadowRequest request = shadowOf(shadow.getRequest(0)); // the first download's id
            assertEquals(url, request.getUri());
            // The file name comes from the URL's last segment: "/quizzes/demo.qcm" gives
            // "demo.qcm" under the Download folder.
            assertTrue(request.getDestination().getPath().endsWith(Environment.DIRECTORY_DOWNLOADS + "/demo.qcm"));
            assertTrue(toastShown(activity.getString(R.string.download_started)));
            // The activity is expected to close once the download is queued.
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void aUrlNamingNoFileFailsToDownload() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            server.start();
            // The path "/" has no last segment, so no file name can be derived and the failure
            // toast is expected.
            DownloadToOpenActivity activity = open(Uri.parse(server.url("/").toString()), Environment.DIRECTORY_DOWNLOADS);

            assertTrue(toastShown(activity.getString(R.string.download_failed)));
        }
    }

    @Test
    public void withNoFolderGivenTheQcmGoesToTheWorkspace() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            server.start();
            Uri url = Uri.parse(server.url("/quizzes/demo.qcm").toString());
            DownloadToOpenActivity activity = open(url, null);

            // The workspace is on the shared storage (Documents/QcmMaker): the .qcm is fetched into it.
            ShadowDownloadManager shadow = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
            assertEquals(1, shadow.getRequestCount());
            File destination = new File(shadowOf(shadow.getRequest(0)).getDestination().getPath());
            // Canonical paths are compared so that two spellings of the same location still match.
            assertEquals(new File(QcmMaker.getAppStorage().getWorkspaceDir(), "demo.qcm").getCanonicalPath(), destination.getCanonicalPath());
        }
    }
}
