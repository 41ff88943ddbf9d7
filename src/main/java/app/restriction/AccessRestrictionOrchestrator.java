/*
 * Decides at startup, from the remote configuration, which single access restriction applies and
 * shows the matching dialog once a suitable app activity starts. initialize creates the one static
 * instance and runs checkAccessRestrictions, which picks a watchFor method. Each watch method
 * passes a reminder gate that reads counters and the shared last-notification time from a lazily
 * created, namespaced key-value store. It then registers an activity lifecycle listener that shows
 * the dialog, updates those values and may unregister itself. Button callbacks lead to store,
 * download or support-email actions, and each created dialog reports clicks and cancels to
 * analytics under a per-kind prefix.
 */
package app.restriction;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.analytics.AppUtils;
import app.bootstrap.FeedbackManager;
import app.dialog.CommonDialog;
import app.dialog.Dialogs;
import app.exception.CodedStateException;
import app.promise.ActivityLifecycleListener;
import resources.DrawableIds;
import app.resources.ResourceIds;

import com.android.qmaker.core.uis.views.Toaster;
import com.solrozo.qcm.activities.DownloadToOpenActivity;
import com.solrozo.qcm.activities.SplashActivity;
import com.solrozo.qcm.activities.UriRoutingActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.entities.RemoteConfiguration;

import store.KeyValueStore;

import utils.StringUtils;

import java.util.Date;

public class AccessRestrictionOrchestrator {
    /**
     * Set by initialize; a second initialize call throws while this is non-null.
     */
    static AccessRestrictionOrchestrator instance;

    QcmMaker maker;
    /**
     * Created on first use by getStore and shared by all reminder gates and lifecycle listeners.
     */
    KeyValueStore store;

    AccessRestrictionOrchestrator(QcmMaker maker) {
        this.maker = maker;
    }


    /**
     * The positive button calls rateOnPlayStore when Play services are available and otherwise
     * starts the direct APK download; any other button does nothing.
     */
    private void onDownloadChoice(boolean storeExist, FragmentActivity frag, Integer which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            if (storeExist)
                FeedbackManager.rateOnPlayStore(frag);
            else
                openDownloadPage(frag);
        }
    }

    /**
     * Gate for disallowed and expired versions. Every early exit returns true, so a disabled
     * reminder, a version rejected by isReminderTargetVersion(210), a due date still ahead or a
     * count already at the allowed limit all let the dialog show. It returns false only at the
     * last step: a previous notification exists, the interval is non-zero and too little time has
     * passed. For example, last notified at 1000 with interval 500 gives false at 1300 and true at
     * 1500.
     */
    private boolean shouldShowDisallowedReminder(final RemoteConfiguration.VersionInfo info, String persistKey) {

        boolean remindEnabled = info.isReminderEnabled();

        if (!remindEnabled)
            return true;

        if (!info.isReminderTargetVersion(210))
            return true;

        long now = System.currentTimeMillis();
        Date dueDate = info.getIssueResolutionDueDate();
        if (dueDate != null && dueDate.getTime() > now)
            return true;

        final KeyValueStore store = getStore();
        int allowedCount = info.getAllowedRemindCount();

        // Count how many times user has been notified with this version
        if (persistKey != null && allowedCount >= 0) {
            // The -1.0 default marks a key never incremented, so count >= 0 separates "never
            // shown" from a real count.
            double count = store.getDouble(persistKey, -1.0);
            if (count >= 0 && count >= allowedCount)
                return true;
        }

        // This timestamp is shared by every restriction kind, so showing any reminder also delays
        // the others.
        long lastNotifyTime = store.getLong(KEY_LAST_NOTIFY_TIME, -1);
        return lastNotifyTime <= 0 || info.getReminderInterval() == 0 || now - lastNotifyTime >= info.getReminderInterval();
    }


    /**
     * Must be called once; the parameter is the QcmMaker application object, used for
     * configuration, locale, storage and lifecycle registration. The check runs right away, so its
     * listeners only react to activities started after this call.
     */
    public static void initialize(QcmMaker store) {

        if (instance != null)
            throw new CodedStateException("The component is already initialized, please use AccessRestrictionOrchestrator.getInstance() to get the initialized instance");
        instance = new AccessRestrictionOrchestrator(store);
        instance.checkAccessRestrictions();
    }

    /**
     * Holds the wall-clock millis of the last reminder of any kind, inside the orchestrator's
     * store namespace.
     */
    private static final String KEY_LAST_NOTIFY_TIME = "access_restriction_last_notification_time";

    /**
     * Defaults run opposite to the disallowed gate: disabled reminders, a non-target version or a
     * due date already passed all return false. With no earlier notification or a zero interval,
     * the per-version count decides, and an empty persistKey falls back to a
     * reminder_newest_release_ key. With an allowed count of 2, a stored count of 2 returns false
     * and 1 returns true. Otherwise the count is ignored and only elapsed time against
     * getReminderInterval matters.
     */
    private boolean shouldShowNewestReminder(final RemoteConfiguration.VersionInfo info, String persistKey) {

        boolean remindEnabled = info.isReminderEnabled();

        if (!remindEnabled)
            return false;

        if (!info.isReminderTargetVersion(210))
            return false;

        long nowTime = System.currentTimeMillis();
        Date dueTime = info.getIssueResolutionDueDate();
        if (dueTime != null && dueTime.getTime() < nowTime)
            return false;

        final KeyValueStore store = getStore();
        long lastRemindTime = store.getLong(KEY_LAST_NOTIFY_TIME, -1);
        if (lastRemindTime <= 0 || info.getReminderInterval() == 0) {

            int allowedRemindCount = info.getAllowedRemindCount();
            String remindTimeKey = StringUtils.isEmpty(persistKey) ? "reminder_newest_release_" + info.getVersionCode() : persistKey;

            // Count how many times user has been notified
            if (allowedRemindCount >= 0) {
                double remindCount = store.getDouble(remindTimeKey, -1.0);
                if (remindCount >= 0 && remindCount >= allowedRemindCount)
                    return false;
            }
            return true;
        }
        return nowTime - lastRemindTime >= info.getReminderInterval();
    }

    /**
     * Logs the prefix joined to the button code; for example, prefix newest_version_300 with
     * BUTTON_POSITIVE (-1) gives newest_version_300_-1.
     */
    private static void onDialogButton(String prefixKey, CommonDialog dialog, int which) {
        QcmMaker.getAnalytics().logEvent(prefixKey+"_"+which);
    }

    /**
     * Cancellation logs the prefix with the fixed suffix _4 rather than a button code.
     */
    private static void onDialogCancel(String prefixKey, DialogInterface dialog) {
        QcmMaker.getAnalytics().logEvent(prefixKey+"_4");
    }

    /**
     * The positive button shows a toast and opens a support email whose subject gets the ban id
     * appended, so id B7 gives "subject: B7". Any other button finishes the activity. Because the
     * ban listener stays registered, the dialog comes back on the next qualifying start.
     */
    private static void onBanDialogButton(FragmentActivity frag, RemoteConfiguration.BanInfo banInfo, CommonDialog dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            Toaster.makeToastFromResource(frag, ResourceIds.message_contacting_support, Toast.LENGTH_LONG).show();
            String title = frag.getString(ResourceIds.subject_access_denied);
            if (banInfo != null && !StringUtils.isEmpty(banInfo.getId()))
                title += ": " + banInfo.getId();

            FeedbackManager.sendEmail(frag, title);
        } else {
            frag.finish();
        }
    }

    /**
     * The negative button shows a closing toast and finishes the activity only outside lock mode;
     * in lock mode it does nothing further. This is wired as the callback of the
     * disallowed-version dialog.
     */
    private void onExpiredDialogResult(boolean storeExist, FragmentActivity frag, boolean lockScreen, Integer which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            if (storeExist)
                FeedbackManager.rateOnPlayStore(frag);
            else
                openDownloadPage(frag);
        } else {
            if (!lockScreen) {
                Toaster.makeToastFromResource(frag, ResourceIds.message_closing, Toast.LENGTH_LONG).show();
                frag.finish();
            }
        }
    }

    /**
     * Behaves like onExpiredDialogResult, here receiving lockScreen as lockOrientation; it is
     * wired as the callback of the expired-version dialog.
     */
    private void onDisallowedDialogResult(boolean storeExist, FragmentActivity frag, boolean lockOrientation, Integer which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            if (storeExist)
                FeedbackManager.rateOnPlayStore(frag);
            else
                openDownloadPage(frag);
        } else {
            if (!lockOrientation) {
                Toaster.makeToastFromResource(frag, ResourceIds.message_closing, Toast.LENGTH_LONG).show();
                frag.finish();
            }
        }
    }

    /**
     * Uses the built-in denial text when banInfo is null, and makes the dialog not cancelable with
     * orientation locked.
     */
    private void showBanDialog(FragmentActivity frag, RemoteConfiguration.BanInfo banInfo) {

        String title = frag.getString(ResourceIds.title_access_denied);
        String message = frag.getString(ResourceIds.message_access_denied);

        if (banInfo != null)
            message = banInfo.getMessage(maker.getCurrentLocale(), message);

        CommonDialog dialog = Dialogs.createMessageDialog(
                frag,
                DrawableIds.ic_dialog_error,
                title,
                message,
                new String[]{frag.getString(ResourceIds.action_contact), frag.getString(ResourceIds.action_quit)},
                (disable, which) -> onBanDialogButton(frag, banInfo, disable, which)
        ).makeNotCancelable().setLockOrientation(true);
        attachDialogListeners(dialog, "denied_access");
    }

    /**
     * With lockScreen false, the message gains the quit notice, the second button reads Quit and
     * the dialog is made not cancelable. With lockScreen true, the second button reads Later. The
     * persist key is disallowed_release_ plus the version code, or the bare prefix when vi is
     * null.
     */
    private void showDisallowedVersionDialog(FragmentActivity frag, RemoteConfiguration.VersionInfo vi, boolean lockScreen) {

        boolean storeExist = AppUtils.isGooglePlayServicesAvailable(frag);

        String title = frag.getString(ResourceIds.title_disallowed_version);
        String message = frag.getString(ResourceIds.message_disallowed_version) + " " + frag.getString(ResourceIds.message_update_advice);
        String persistKey = "disallowed_release_";

        if (vi != null) {
            message = vi.getMessage(maker.getCurrentLocale(), message);
            persistKey += vi.getVersionCode();
        }

        if (!lockScreen)
            message += "\n\n" + frag.getString(ResourceIds.message_quit_notice);

        CommonDialog dialog = Dialogs.createCheckboxDialog(
                !lockScreen,
                persistKey,
                frag,
                DrawableIds.ic_dialog_update,
                title,
                message,
                frag.getString(ResourceIds.label_dont_show_again),
                new String[]{
                        frag.getString(storeExist ? ResourceIds.action_open_store : ResourceIds.action_download),
                        frag.getString(lockScreen ? ResourceIds.action_later : ResourceIds.action_quit),
                },
                (which) ->
                        onExpiredDialogResult(storeExist, frag, lockScreen, (Integer) which)
        );
        attachDialogListeners(dialog, "disallowed_version_" + (vi == null ? "unknown" : vi.getVersionCode()));

        // createCheckboxDialog may return null; attachDialogListeners has already logged that
        // case.
        if (dialog != null && !lockScreen)
            dialog.makeNotCancelable();
    }

    private void showExpiredVersionDialog(FragmentActivity frag, RemoteConfiguration.VersionInfo vi, boolean lockScreen) {

        boolean storeExist = AppUtils.isGooglePlayServicesAvailable(frag);

        String title = frag.getString(ResourceIds.title_expired_version);
        String message = frag.getString(ResourceIds.message_expired_version) + " " + frag.getString(ResourceIds.message_update_advice);
        // Uses the same disallowed_release_ prefix as the disallowed dialog, so both dialogs share
        // one persisted key per version code.
        String persistKey = "disallowed_release_";

        if (vi != null) {
            message = vi.getMessage(maker.getCurrentLocale(), message);
            persistKey += vi.getVersionCode();
        }

        if (!lockScreen)
            message += "\n\n" + frag.getString(ResourceIds.message_quit_notice);

        CommonDialog dialog = Dialogs.createCheckboxDialog(
                !lockScreen,
                persistKey,
                frag,
                DrawableIds.ic_dialog_error,
                title,
                message,
                frag.getString(ResourceIds.label_dont_show_again),
                new String[]{
                        frag.getString(storeExist ? ResourceIds.action_open_store : ResourceIds.action_download),
                        frag.getString(lockScreen ? ResourceIds.action_later : ResourceIds.action_quit),
                },
                (which) ->
                        onDisallowedDialogResult(storeExist, frag, lockScreen, (Integer) which)
        );
        attachDialogListeners(dialog, "expired_version_" + (vi == null ? "unknown" : vi.getVersionCode()));
        if (dialog != null && !lockScreen)
            dialog.makeNotCancelable();
    }

    /**
     * The title gets the version name in parentheses when one is present, for example " (2.1)".
     * This dialog is made not cancelable whenever it is created, with no lock-mode distinction.
     */
    private void showNewestVersionDialog(FragmentActivity frag, RemoteConfiguration.VersionInfo vi) {

        boolean storeExist = AppUtils.isGooglePlayServicesAvailable(frag);

        String title = frag.getString(ResourceIds.title_new_version);
        String message = frag.getString(ResourceIds.message_new_version) + " " + frag.getString(ResourceIds.message_update_advice);
        String persistKey = "new_release_";

        if (vi != null) {
            persistKey += vi.getVersionCode();
            if (!StringUtils.isEmpty(vi.getVersionName()))
                title += " (" + vi.getVersionName() + ")";
            message = vi.getMessage(maker.getCurrentLocale(), message);
        }

        CommonDialog dialog = Dialogs.createCheckboxDialog(
                false,
                persistKey,
                frag,
                DrawableIds.ic_dialog_update,
                title,
                message,
                frag.getString(ResourceIds.label_dont_show_again),
                new String[]{
                        frag.getString(storeExist ? ResourceIds.action_open_store : ResourceIds.action_download),
                        frag.getString(ResourceIds.action_later),
                },
                (which) ->
                        onDownloadChoice(storeExist, frag, (Integer) which)
        );
        attachDialogListeners(dialog, "newest_version_" + (vi == null ? "unknown" : vi.getVersionCode()));

        if (dialog != null)
            dialog.makeNotCancelable();
    }

    /**
     * Branches are tested in priority order and only the first match is watched: a disallowed
     * version outranks expiry, expiry outranks a ban, and an update notice appears only when none
     * of the others apply.
     */
    private void checkAccessRestrictions() {
        RemoteConfiguration remoteConfiguration = maker.getRemoteConfiguration();

        if (remoteConfiguration.isOnDisallowedVersion()) {
            RemoteConfiguration.VersionInfo disallowedReleaseInfo = remoteConfiguration.lookUpCurrentReleaseDisallowingInfo();
            watchForDisallowedVersion(disallowedReleaseInfo);
        } else if (remoteConfiguration.isProbablyExpiredVersion()) {
            RemoteConfiguration.VersionInfo vi = remoteConfiguration.getMinAllowedVersionInfo();
            // Only when this is true does watchForExpiredVersion register anything; a merely
            // probable expiry shows nothing.
            boolean lockScreen = remoteConfiguration.isVersionExpired();
            watchForExpiredVersion(vi, lockScreen);
        } else if (remoteConfiguration.isAccessDenied()) {
            RemoteConfiguration.BanInfo banInfo = remoteConfiguration.getBanInfo();
            watchForBan(banInfo);
        } else if (!remoteConfiguration.isUpToDate()) {
            RemoteConfiguration.VersionInfo versionInfo = remoteConfiguration.getLastReleaseVersionInfo();
            watchForNewestVersion(versionInfo);
        }
    }

    /**
     * A null activity is ignored. A link built from the package name is passed to
     * getRawApkDownloadUri, and the returned URI goes to DownloadToOpenActivity.
     */
    private void openDownloadPage(final FragmentActivity frag) {

        if (frag == null)
            return;

        Toaster.makeToastFromResource(frag, ResourceIds.message_downloading, Toast.LENGTH_LONG).show();
        String link = "https://files.example/latest-apks/" + frag.getPackageName() + "-storage-unlocked.apk";

        DownloadToOpenActivity.download(frag, maker.getRemoteConfiguration().getRawApkDownloadUri(link));
    }

    /**
     * A null dialog is logged with suffix _5 and gets no listeners.
     */
    private void attachDialogListeners(CommonDialog dialog, String prefixKey) {

        if (dialog == null) {
            QcmMaker.getAnalytics().logEvent(prefixKey + "_5");
            return;
        }
        dialog.setOnClickListener((clickedDialog, which) -> onDialogButton(prefixKey, clickedDialog, which));
        dialog.setOnCancelListener(di -> onDialogCancel(prefixKey, di));
    }

    /**
     * Created lazily on the first reminder check and reused afterwards, scoped to the
     * a_r_orchestrator namespace.
     */
    private KeyValueStore getStore() {

        if (store == null)
            store = new KeyValueStore(maker).withNamespace("a_r_orchestrator");
        return store;
    }

    /**
     * Shows the ban dialog
     */
    private void watchForBan(RemoteConfiguration.BanInfo banInfo) {

        // Called unconditionally for a ban, while the other watch methods reach this only after
        // their reminder gate passes.
        FeedbackManager.getInstance().scheduleFeedback(60000L);

        ActivityLifecycleListener lifecycleListener = new ActivityLifecycleListener() {
            @Override
            public void onActivityStarted(Activity activity) {
                // Skips splash and URI-routing screens and non-fragment activities. This listener
                // never unregisters, so each later qualifying start shows the ban dialog again.
                if (AppUtils.isAppObject(activity) && !(activity instanceof SplashActivity) && !(activity instanceof UriRoutingActivity) && activity instanceof FragmentActivity)
                    showBanDialog((FragmentActivity) activity, banInfo);

            }
        };
        maker.registerActivityLifecycleCallbacks(lifecycleListener);
    }

    /**
     * versionInfo must be non-null, since its version code is read directly.
     */
    private void watchForNewestVersion(RemoteConfiguration.VersionInfo versionInfo) {

        final KeyValueStore store = getStore();
        final String remindKey = "reminder_newest_release_" + versionInfo.getVersionCode();

        if (!shouldShowNewestReminder(versionInfo, remindKey))
            return;

        FeedbackManager.getInstance().scheduleFeedback(60000L);

        ActivityLifecycleListener lifecycleListener = new ActivityLifecycleListener() {
            @Override
            public void onActivityStarted(Activity activity) {

                if (AppUtils.isAppObject(activity) && !(activity instanceof SplashActivity) && !(activity instanceof UriRoutingActivity) && activity instanceof FragmentActivity) {
                    showNewestVersionDialog((FragmentActivity) activity, versionInfo);
                    // Records the count and the shared timestamp, then removes the listener, so
                    // each call shows at most one newest-version dialog.
                    store.increment(remindKey);
                    store.putLong(KEY_LAST_NOTIFY_TIME, System.currentTimeMillis());
                    maker.unregisterActivityLifecycleCallbacks(this);
                }
            }
        };
        maker.registerActivityLifecycleCallbacks(lifecycleListener);
    }

    /**
     *  Handles remind with auto-lock logic
     */
    private void watchForDisallowedVersion(RemoteConfiguration.VersionInfo versionInfo) {

        // versionInfo must be non-null here as well.
        final String persistKey = "reminder_disallowed_version_" + versionInfo.getVersionCode();

        if (!shouldShowDisallowedReminder(versionInfo, persistKey))
            return;

        FeedbackManager.getInstance().scheduleFeedback(60000L);

        ActivityLifecycleListener lifecycleListener = new ActivityLifecycleListener() {
            @Override
            public void onActivityStarted(Activity activity) {

                if (AppUtils.isAppObject(activity) && !(activity instanceof SplashActivity) && !(activity instanceof UriRoutingActivity) && activity instanceof FragmentActivity) {
                    KeyValueStore store = getStore();
                    long now = System.currentTimeMillis();
                    long dueTime = versionInfo.getIssueResolutionDueTime();
                    // A negative due time means none is set; afterDueTime is true only when a due
                    // time exists and is still ahead of now.
                    boolean hasDueTime = dueTime >= 0;
                    boolean afterDueTime = hasDueTime && dueTime > now;
                    // Count how many times user has been notified with this version
                    double count = store.increment(persistKey);
                    int allowedRemindCount = versionInfo.getAllowedRemindCount();
                    boolean lockScreen;
                    // With an allowed count of 3 and a due time set, showings 1 and 2 give
                    // lockScreen true: a Later button, and the listener is removed after showing.
                    // From showing 3 it is false, giving the not-cancelable Quit variant, and the
                    // listener stays for later starts. Without a due time it stays true. With an
                    // allowed count of 0 or less, it is true only before the due time.
                    if (allowedRemindCount > 0) {
                        lockScreen = count < allowedRemindCount || !hasDueTime;
                    } else
                        lockScreen = afterDueTime;


                    showDisallowedVersionDialog((FragmentActivity) activity, versionInfo, lockScreen);

                    // Written on each showing; shouldShowDisallowedReminder reads it for its
                    // interval check on the next initialize.
                    store.putLong(KEY_LAST_NOTIFY_TIME, now);
                    if (lockScreen)
                        maker.unregisterActivityLifecycleCallbacks(this);
                }
            }
        };
        maker.registerActivityLifecycleCallbacks(lifecycleListener);
    }


    /**
     * Handles remind with auto-lock logic
     * @param lockImmediately whether the current version is expired; nothing is watched otherwise
     */
    private void watchForExpiredVersion(RemoteConfiguration.VersionInfo versionInfo, boolean lockImmediately) {

        int code = versionInfo != null ? versionInfo.getVersionCode() : 210;

        // Nothing is registered unless versionInfo exists and the version is confirmed expired.
        if (versionInfo != null && lockImmediately) {
            // This key counts expired-version showings separately from the disallowed-version
            // reminder count.
            final String persistKey = "reminder_expired_version_" + code;

            if (!shouldShowDisallowedReminder(versionInfo, persistKey))
                return;

            FeedbackManager.getInstance().scheduleFeedback(60000L);

            ActivityLifecycleListener lifecycleListener = new ActivityLifecycleListener() {
                @Override
                public void onActivityStarted(Activity activity) {

                    if (AppUtils.isAppObject(activity) && !(activity instanceof SplashActivity) && !(activity instanceof UriRoutingActivity) && activity instanceof FragmentActivity) {
                        KeyValueStore store = getStore();
                        long now = System.currentTimeMillis();
                        long dueTime = versionInfo.getIssueResolutionDueTime();
                        boolean hasDueTime = dueTime >= 0;
                        boolean afterDueTime = hasDueTime && dueTime > now;
                        // Count how many times user has been notified with this version
                        double count = store.increment(persistKey);
                        int allowedRemindCount = versionInfo.getAllowedRemindCount();
                        boolean lockScreen;
                        // Same lock rule as watchForDisallowedVersion, driving the expired dialog
                        // instead.
                        if (allowedRemindCount > 0) {
                            lockScreen = count < allowedRemindCount || !hasDueTime;
                        } else
                            lockScreen = afterDueTime;


                        showExpiredVersionDialog((FragmentActivity) activity, versionInfo, lockScreen);

                        store.putLong(KEY_LAST_NOTIFY_TIME, now);
                        if (lockScreen)
                            maker.unregisterActivityLifecycleCallbacks(this);
                    }
                }
            };
            maker.registerActivityLifecycleCallbacks(lifecycleListener);
        }
    }
}
