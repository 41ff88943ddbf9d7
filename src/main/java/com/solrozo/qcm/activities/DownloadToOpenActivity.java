/*
 * Starts a file download through the system DownloadManager, or hands the link to a browsable app
 * when the download can't be queued. onCreate reads the intent's data URI and optional destination
 * extras. It then either enqueues straight into the named public directory or calls download,
 * which picks downloadToStorage or downloadOrOpen depending on where the workspace lives. A result
 * of -1 becomes a failure toast and anything else a started toast. The activity finishes inside
 * onCreate, so it never stays on screen.
 */
package com.solrozo.qcm.activities;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.cache.PermissionUtils;
import network.NetworkUtils;
import app.resources.ResIdsBlockG;
import app.resources.ResourceIds;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.solrozo.qcm.engines.QcmMaker;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class DownloadToOpenActivity extends AppCompatActivity {
    public static String EXTRA_DIR_TYPE = "destinationDirType";
    public static String EXTRA_DIR_SUB_PATH = "destinationDirSubPath";

    /**
     * Sends the file into the workspace folder when the workspace is external; otherwise it goes
     * to Downloads or is opened in another app.
     */
    public static final long download(Context context, Uri uri) {
        if (QcmMaker.getAppStorage().isWorkspaceExternal()) {
            return downloadToStorage(context, uri);
        }
        return downloadOrOpen(context, uri);
    }

    /**
     * Compares canonical paths, so ".." and symlinks are resolved first. Adding the separator
     * stops a sibling sharing a prefix from matching: with base "/sdcard/Download",
     * "/sdcard/Download2" fails but "/sdcard/Download/a.pdf" passes.
     */
    private static boolean isWithin(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
    }

    /**
     * Returns the DownloadManager id, or -1 in two cases: the public directory for dirType
     * resolves outside external storage, or subPath escapes that directory (for example "../x").
     * Any exception during the checks or the enqueue also returns -1.
     */
    public static final long enqueueDownload(Context context, Uri uri, String dirType, String subPath) {
        try {
            File storageRoot = Environment.getExternalStorageDirectory();
            File publicDir = Environment.getExternalStoragePublicDirectory(dirType);
            if (!isWithin(storageRoot, publicDir) || !isWithin(publicDir, new File(publicDir, subPath))) {
                return -1;
            }
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setDestinationInExternalPublicDir(dirType, subPath);
            request.allowScanningByMediaScanner();
            // 1 is VISIBILITY_VISIBLE_NOTIFY_COMPLETED: the notification shows while the download
            // runs and stays after it completes.
            request.setNotificationVisibility(1);
            return ((DownloadManager) context.getSystemService("download")).enqueue(request);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * With all-files access, the file is saved in Downloads under the URI's last segment.
     * Otherwise the URI is opened in a browsable app, and the 0 it returns counts as a started
     * download in onCreate.
     */
    public static final long downloadOrOpen(Context context, Uri uri) {
        if (PermissionUtils.hasAllFilesAccess(context)) {
            return enqueueDownload(context, uri, Environment.DIRECTORY_DOWNLOADS, uri.getLastPathSegment());
        }
        try {
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.addCategory("android.intent.category.BROWSABLE");
            intent.setData(uri);
            context.startActivity(intent);
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    public static final long downloadToStorage(Context context, Uri uri) {
        File workspaceDir = QcmMaker.getAppStorage().getWorkspaceDir();
        // Workspace path relative to the external storage root: first segment is the public directory type
        Uri relativeUri = Uri.parse(workspaceDir.getAbsolutePath().replaceFirst(Environment.getExternalStorageDirectory().getAbsolutePath(), ""));
        // Example: workspace "/storage/emulated/0/Documents/Qcm" with root "/storage/emulated/0"
        // leaves "/Documents/Qcm", giving the segments [Documents, Qcm].
        List<String> pathSegments = relativeUri.getPathSegments();
        String dirType = Environment.DIRECTORY_DOWNLOADS;
        String lastPathSegment = uri.getLastPathSegment();
        // With two or more segments, the example becomes dirType "Documents" and sub-path
        // "/Qcm/file.pdf". A single segment such as "/Documents" falls back to Downloads with only
        // the file name.
        if (pathSegments.size() > 1) {
            dirType = pathSegments.get(0);
            StringBuilder sb = new StringBuilder();
            sb.append(relativeUri.getPath().replaceFirst("/" + dirType, ""));
            sb.append("/");
            sb.append(lastPathSegment);
            lastPathSegment = sb.toString();
        }
        return enqueueDownload(context, uri, dirType, lastPathSegment);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        int messageId;
        super.onCreate(bundle);
        setContentView(ResIdsBlockG.activity_download_to_open);
        Intent intent = getIntent();
        String action = intent.getAction();
        // Only an explicit start (null action) or a VIEW intent downloads anything; any other
        // action just finishes.
        if (action == null || action.equals("android.intent.action.VIEW")) {
            if (NetworkUtils.isConnected(this)) {
                Uri data = intent.getData();
                String dirType = intent.getStringExtra(EXTRA_DIR_TYPE);
                String subPath = intent.getStringExtra(EXTRA_DIR_SUB_PATH);
                long downloadId;
                // An explicit directory type skips the workspace logic. A missing sub-path
                // defaults to the URI's last segment.
                if (!TextUtils.isEmpty(dirType)) {
                    if (TextUtils.isEmpty(subPath)) {
                        subPath = data.getLastPathSegment();
                    }
                    downloadId = enqueueDownload(this, data, dirType, subPath);
                } else {
                    downloadId = download(this, data);
                }
                if (downloadId >= 0) {
                    messageId = ResourceIds.download_started;
                } else {
                    messageId = ResourceIds.download_failed;
                }
                ToastUtils.makeText(this, messageId, Toast.LENGTH_SHORT).show();
            } else {
                ToastUtils.makeText(this, ResourceIds.network_unavailable, Toast.LENGTH_LONG).show();
            }
        }
        // Runs on every branch, so the activity closes right after the toast.
        finish();
    }
}
