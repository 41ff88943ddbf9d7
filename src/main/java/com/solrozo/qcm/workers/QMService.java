/*
 * Runs in the background once the engine is initialized and storage access is available. It
 * attaches itself to the PackageLibrary, records paths the engine writes itself, and runs a media
 * scan of the library files when the last start is more than six hours old. For each event 4 on a
 * path that is outside the app's storage and was not written by the app, it loads the package and
 * posts a notification with dismiss and preview actions. Intent actions drive commands, and scan
 * and start times are kept in a key-value store.
 */
package com.solrozo.qcm.workers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import com.solrozo.qcm.activities.PreviewerActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.engines.QSystem;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.utils.PayLoad;

import resources.ColorIds;
import resources.DrawableIds;
import app.resources.ResourceIds;

import app.cache.DateFormatter;
import app.cache.PermissionUtils;

import app.storage.AppStorage;
import app.storage.FileStorageBase;

import service.BaseService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import store.KeyValueStore;

import utils.IconUtils;
import utils.StringUtils;

import app.events.EventArgs;
import app.image.ImageLoader;

import app.core.AnalyticsProvider;
import library.PackageLibrary;
import app.core.PreviewOptions;

public class QMService extends BaseService implements PreviewOptions.PackageEventListener {


    /**
     * 6 * 60 * 60 * 1000 = 21,600,000 ms, which fits in an int before widening.
     */
    private static final long SCAN_INTERVAL_MILLIS = 6 * 60 * 60 * 1000;


    /**
     * Set in onCreate and cleared in onDestroy; isRunning and startService read it.
     */
    static QMService instance;

    /**
     * Filled by eventListener and drained by onEvent, so each path the engine writes itself
     * suppresses exactly one later announcement.
     */
    final List pendingPaths = new ArrayList();



    /**
     * 0 before any scan, 1 while a scan runs, 2 after the first completion callback.
     */
    int scanState = 0;
    AppStorage storageDirectory;

    private QSystem.EventListener eventListener = new QSystem.EventListener() {
        @Override
        public void onEvent(QSystem qSystem, int event, String path, int code, PayLoad payLoad) {

            // Only writes the engine marks as its own are recorded, and each path is stored once.
            if (event == QSystem.EVENT_WRITTEN && code == QSystem.CODE_SELF
                    && !pendingPaths.contains(path)) {
                pendingPaths.add(path);
            }
        }
    };
    /**
     * Static, so it applies to every instance; while false, package notifications are skipped.
     */
    static boolean notificationsEnabled = true;

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {

        super.onCreate();
        instance = this;
        // Setup is asynchronous: the storage directory and the library attachment exist only after
        // the engine promise resolves, and a failure stops the service.
        QcmMaker.getInitializedEngine()
                .then((res) -> onServiceReady((Integer) res))
                .catchError((error) -> onStartFailed((Throwable) error));

    }

    private void onServiceReady(Integer res) {

        storageDirectory = QcmMaker.getAppStorage().getStorage();

        startIfAllowed();
    }

    private void onStartFailed(Throwable error) {

        stopSelf();
    }

    private void startIfAllowed() {
        if (hasStoragePermission()) {
            PackageLibrary analytics = AnalyticsProvider.getPackageLibrary();
            if (analytics != null) {
                analytics.attachService(this);
                analytics.getSystem().registerEventListener(eventListener, 0);
            }

            KeyValueStore preferences = getPreferences();
            // The due check must run before last_start_time is overwritten, or it would always be
            // false. Example: a last start seven hours ago is due, since 7 h exceeds 6 h.
            boolean scanDue = shouldScanNow();
            if (preferences != null) {
                preferences.putLong("last_start_time", System.currentTimeMillis());
            }
            if (scanDue) {
                startScan();
            }
        } else {
            // Without storage permission the service stops itself without attaching or scanning.
            stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent skips command dispatch altogether.
        if (intent == null)
            return super.onStartCommand(null, flags, startId);

        String action = intent.getAction();
        // An intent with no action is handled as "start", which only logs.
        if (action == null)
            action = "start";

        switch (action) {
            case "start":
                Log.d("QMService", "command, start sent");
                break;

            case "scan_discs": {

                // A scan request is ignored while a scan is running; otherwise it scans right
                // away, regardless of the six-hour interval.
                if (scanState != 1) {
                    startScan();
                }
                break;
            }

            case "play":

                // Starts a play flow for the URI carried as the intent's data.
                QcmMaker.getInstance().createPlayFlow()
                        .withUri(intent.getData())
                        .start(this);
                break;

            case "preview": {
                handlePreviewIntent(intent);
                break;
            }

            case "cancel_notification": {
                cancelNotificationFromIntent(intent);
                break;
            }

            case "stop":
                stopSelf();
                break;
        }


        return super.onStartCommand(intent, flags, startId);
    }

    static FileStorageBase getPreferences() {

        // May return null; each reader of the start and scan times then reports -1.
        return AnalyticsProvider.getStorageFor("QMService");
    }

    @Override
    public void onEvent(QSystem s, int event, String path, EventArgs args) {

        // Only event code 4 is handled. The path is removed from pendingPaths whether or not it
        // was announced.
        if (event == 4) {

            if (!pendingPaths.contains(path)) {
                String basePath = storageDirectory.getStorageDirectory().getAbsolutePath();
                // Files inside the app's own storage are not announced
                if (!path.replaceFirst("file://", "").startsWith(basePath)) {
                    try {
                        QPackage qPackage = AnalyticsProvider.getPackageLibrary().loadPackage(path);
                        loadIconAndNotify(qPackage);

                    } catch (Exception e) {
                        // A package that fails to load is logged and not announced.
                        e.printStackTrace();
                    }
                }
            }
            pendingPaths.remove(path);
        }
    }

    private void loadIconAndNotify(QPackage qPackage) {

        QSummary info = qPackage.getSummary();

        // Packages with no icon URI, or whose icon fails to load, use the bundled default icon.
        if (StringUtils.isEmpty(info.getIconUri())) {
            Bitmap defIcon = BitmapFactory.decodeResource(getResources(), DrawableIds.defaultPackageIcon);
            notifySafely(qPackage, defIcon);

            return;
        }

        ImageLoader imageLoader = AnalyticsProvider.getPackageLibrary().createImageLoader(qPackage);
        // Sets the loader's quality to 95 before the icon is loaded.
        imageLoader.setQuality(95);
        imageLoader.load(info.getIconUri(), new ImageLoader.ImageCallback() {
            @Override
            public boolean onStart(ImageLoader.ImageHolder i) {
                return false;
            }

            @Override
            public boolean onSuccess(ImageLoader.ImageHolder i, Bitmap b) {

                notifySafely(qPackage, b);
                return false;
            }

            @Override
            public boolean onError(ImageLoader.ImageHolder i, Throwable e) {
                Bitmap defIcon = BitmapFactory.decodeResource(getResources(), DrawableIds.defaultPackageIcon);
                notifySafely(qPackage, defIcon);
                return false;
            }

            @Override
            public void onComplete(ImageLoader.ImageHolder i, boolean create) {

            }
        });
    }

    private boolean notifySafely(QPackage qPackage, Bitmap icon) {

        try {
            showPackageNotification(qPackage, icon);
            return true;

        } catch (Exception e) {
            // Any exception from building or posting the notification is caught and reported as
            // false.
            return false;
        }

    }

    private void showPackageNotification(QPackage pkg, Bitmap icon) {

        if (!notificationsEnabled)
            return;

        // The same id keys the notification and all three pending intents, so each package's
        // intents stay separate under FLAG_UPDATE_CURRENT and a repeat for the same id replaces
        // its earlier notification.
        int requestCode = getNotificationId(pkg);

        QSummary summary = pkg.getSummary();

        Intent delegateIntent = new Intent(this, PreviewerActivity.class);
        delegateIntent.setData(Uri.parse(pkg.getUriString()));

        Intent cancelIntent = buildCancelIntent(this, requestCode);

        // Tapping the notification opens PreviewerActivity directly; the preview action goes
        // through this service, which also cancels the notification.
        PendingIntent destinationIntent = PendingIntent.getActivity(this, requestCode,
                delegateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent cancelPendingIntent = PendingIntent.getService(this, requestCode,
                cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        PendingIntent previewPendingIntent = PendingIntent.getService(this, requestCode,
                buildPreviewIntent(this, pkg, requestCode), PendingIntent.FLAG_UPDATE_CURRENT);

        int pkgType = AnalyticsProvider.getPackageLibrary().getPackageKind(pkg);


        // On Android 8 and later the channel's importance takes the place of the priority and
        // defaults set here.
        Notification.Builder builder = new Notification.Builder(this)
                .setContentIntent(destinationIntent)
                .setSmallIcon(DrawableIds.notificationIcon)
                .setContentTitle(getString(ResourceIds.newFileNotificationTitle))
                .setLargeIcon(icon)
                .setStyle(new Notification.BigTextStyle().bigText(buildNotificationText(summary, pkgType)))
                .addAction(DrawableIds.dismissIcon, getString(ResourceIds.dismissLabel), cancelPendingIntent)
                .addAction(DrawableIds.previewIcon, getString(ResourceIds.previewLabel), previewPendingIntent)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_SOUND
                        | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .setPriority(Notification.PRIORITY_HIGH);

        builder.setCategory(Notification.CATEGORY_EVENT)
                .setColor(getResources().getColor(ColorIds.notificationColor));

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationChannel mChannel = new NotificationChannel("qcm_service", "New file detected", NotificationManager.IMPORTANCE_DEFAULT);

        notificationManager.createNotificationChannel(mChannel);

        builder.setChannelId(mChannel.getId());
        notificationManager.notify(requestCode, builder.build());
    }


    private void handlePreviewIntent(Intent intent) {

        PreviewerActivity.launch(this, intent.getDataString(), true);
        cancelNotificationFromIntent(intent);

    }

    @Override
    public void onDestroy() {

        instance = null;
        PackageLibrary analytics = AnalyticsProvider.getPackageLibrary();
        if (analytics != null) {
            analytics.detachService(this, true);
            analytics.getSystem().unRegisterEventListener(eventListener);
        }

        super.onDestroy();
    }

    private void cancelNotificationFromIntent(Intent intent) {

        // Ids of 0 or less, including the -1 default when the extra is absent, cancel nothing.
        int notificationId = intent.getExtras().getInt("notification_id", -1);
        if (notificationId > 0) {

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancel(notificationId);
        }
    }

    static Intent buildCancelIntent(Context context, int id) {
        Intent intent = new Intent(context, QMService.class);
        intent.setAction("cancel_notification");
        intent.putExtra("notification_id", id);
        return intent;
    }

    /**
     * Builds an id of at most six digits: from the summary id's hash when there is one, otherwise
     * from a time of day.
     */
    private static int getNotificationId(QPackage pkg) {

        QSummary summary = pkg.getSummary();
        if (StringUtils.isEmpty(summary.getId())) {

            // Uses the update timestamp when positive, otherwise the current time; HHmmss turns
            // 14:05:09 into 140509.
            Date date = pkg.getSummary().getUpdatedAtTimeStamp() > 0
                    ? new Date(pkg.getSummary().getUpdatedAtTimeStamp()) : new Date();

            return Integer.valueOf(new SimpleDateFormat("HHmmss")
                    .format(date));
        }
        // Takes the first six digits of the absolute hash; for example, a hash of -1234567890
        // becomes 123456.
        String idStr = ""+Math.abs(summary.getId().hashCode());
        return Integer.valueOf(idStr.length()>6?idStr.substring(0, 6):idStr);
    }

    static Intent buildPreviewIntent(Context context, QPackage pkg, int id) {

        Intent intent = new Intent(context, QMService.class);
        intent.setAction("preview");
        intent.setData(Uri.parse(pkg.getUriString()));
        intent.putExtra("notification_id", id);

        return intent;
    }

    private CharSequence buildNotificationText(QSummary summary, int pkgType) {


        // Package kind 3 picks the alternative lead text; subject, level and description lines
        // appear only when present.
        String newFileText = getString(pkgType == 3
                ? ResourceIds.newPackageAltText : ResourceIds.newPackageText);
        String text = newFileText + "\n\n" + getString(ResourceIds.titleLabel) + ": " +
                summary.getTitle();

        if (summary.getSubject() != null && !StringUtils.isEmpty(summary.getSubject().getTitle())) {
            text += "\n" + getString(ResourceIds.subjectLabel) + ": " + summary.getSubject().getTitle();
        }

        if (summary.getLevel() != null) {
            text += "\n" + getString(ResourceIds.levelLabel) + ": " +
                    DateFormatter.formatLevel(this, summary.getLevel());
        }
        if (!StringUtils.isEmpty(summary.getDescription())) {

            // The description is converted to plain text before it is appended.
            text += "\n" + IconUtils.toPlainText(summary.getDescription(), "");
        }

        return text;
    }

    public static boolean shouldScanNow() {

        // Compares against the last service start, not the last scan; with no store the start time
        // is -1, so a scan is always due.
        return getLastStartTime() + SCAN_INTERVAL_MILLIS < System.currentTimeMillis();
    }

    public static final long getLastScanCompletedTime() {

        KeyValueStore fileStorageBase = getPreferences();
        if (fileStorageBase == null)
            return -1;

        return fileStorageBase.getLong("last_scan_completed_time", -1);
    }

    public static final long getLastStartTime() {

        KeyValueStore fileStorageBase = getPreferences();
        if (fileStorageBase == null)
            return -1;

        return fileStorageBase.getLong("last_start_time", -1);
    }

    private boolean hasStoragePermission() {

        return PermissionUtils.isStorageReady(this);
    }

    private void startScan() {

        // Marked as scanning before the library check, so a null library leaves the state at 1 and
        // later scan_discs commands are ignored.
        scanState = 1;

        PackageLibrary analytics = AnalyticsProvider.getPackageLibrary();

        if (analytics != null) {

            List<File> files = analytics.getFiles();
            String[] paths = new String[files.size()];
            for (int i = 0; i < files.size(); i++) {
                paths[i] = files.get(i).getAbsolutePath();
            }

            // MediaScannerConnection calls the listener once for each scanned file, so the
            // completion fields are first set after the first file and then refreshed as each
            // later file finishes.
            MediaScannerConnection.scanFile(this, paths,
                    null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String s, Uri uri) {
                            scanState = 2;

                            getPreferences().putLong("last_scan_completed_time", System.currentTimeMillis());
                            // Both keys receive the same timestamp.
                            getPreferences().putLong("last_scan_completed_time_path", System.currentTimeMillis());
                        }
                    });
            // Recorded as soon as the scan is requested, before any file has finished.
            getPreferences().putLong("last_scan_start_time", System.currentTimeMillis());

        }

    }


    public static boolean isRunning() {

        return instance != null;
    }

    public static boolean start(Context context) {
        return startService(context);
    }

    public static long getStartTime() {
        KeyValueStore store = getPreferences();
        return store == null ? -1 : store.getLong("last_scan_start_time", -1);
    }

    public static long getEndTime() {
        return getLastScanCompletedTime();
    }

    /**
     * Returns whether the service was already running before this call, not whether the start
     * succeeded; it is false for a null context, missing all-files access, or an exception from
     * startService, such as a start refused while the app is in the background.
     */
    public static boolean startService(Context context) {

        if (context == null)
            return false;

        try {
            if (!PermissionUtils.hasAllFilesAccess(context))
                return false;
            boolean isRunning = isRunning();
            Intent intent = new Intent(context, QMService.class);
            intent.setAction("start");
            context.startService(intent);

            return isRunning;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }
}
