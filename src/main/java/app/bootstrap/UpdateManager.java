/*
 * Runs one-time migration steps when the stored code version differs from the built-in version
 * 210, and reports the progress to registered listeners. init creates the singleton and at once
 * calls checkVersion. checkVersion reads the last known version from the monetizer settings, runs
 * migrate through runUpdate, then records the previous and current versions. migrate applies
 * version-gated steps in a fixed order, and some of them return early. Two branches hand off to
 * asynchronous project loading and report completion from a promise callback. The volatile
 * updating flag stays set from the start of an update until notifyUpdateFinished clears it, so
 * addListener can replay the start event to late listeners.
 */
package app.bootstrap;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import app.analytics.AnalyticsTracker;
import async.AsyncTask;
import app.cache.PermissionUtils;
import app.promise.Task2;
import app.resources.ResourceIds;
import app.task.ProcessPackagesTask;
import app.task.ProjectTask;

import com.android.qmaker.core.uis.onboarding.OnboardingUtils;
import com.android.quasatro.core.uis.views.ToastUtils;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.monetizations.core.PremiumPointManager;
import com.solrozo.qcm.onboardings.ManageCompatibilityOnboarding;
import com.solrozo.qcm.workers.MessagingService;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.utils.FileUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

public class UpdateManager {
    /**
     * Set only by init, and each init call replaces it; getInstance returns null until init has
     * run.
     */
    static UpdateManager instance;
    /**
     * The raw queue is cast to UpdateListener when iterated; because it is concurrent, listeners
     * can be added or removed during a notification loop without a
     * ConcurrentModificationException.
     */
    final ConcurrentLinkedQueue listeners = new ConcurrentLinkedQueue();
    QcmMaker maker;
    /**
     * Set in checkVersion before migrating and cleared only in notifyUpdateFinished; when migrate
     * returns false it stays true until the asynchronous callback reports the result.
     */
    volatile boolean updating = false;

    private UpdateManager(QcmMaker context) {
        super();
        this.maker = context;

    }

    /**
     * Runs once the engine is ready, and acts only for users with premium access. points is read
     * before the reset, so the offer check still sees the old value: a balance of -3 is reset and,
     * since -3 <= 50, the offer is shown if available; a balance of 80 shows nothing.
     */
    private static void refreshAds(Task2.TaskResult result) {

        if (PremiumPointManager.isInitialized()) {

            final PremiumPointManager premiumPointManager = PremiumPointManager.getInstance();
            if (premiumPointManager.hasPremiumAccess()) {
                double points = premiumPointManager.getBalance();
                if (points < 0)
                    premiumPointManager.reset();
                if (Monetizer.isOfferAvailable() && points <= 50) {
                    Monetizer.showOffer();
                }
            }
        }

    }

    /**
     * Listeners registered at this point get onUpdateStarted before migrate runs; a false result
     * means completion is reported later by an asynchronous callback.
     */
    private boolean runUpdate(int from, int to) {
        if (!listeners.isEmpty()) {

            for (UpdateListener i : (ConcurrentLinkedQueue<UpdateListener>) listeners) {
                i.onUpdateStarted(from, to);
            }

        }

        return this.migrate(from, to);

    }

    public static UpdateManager getInstance() {

        return instance;
    }

    /**
     * The version check runs synchronously on the calling thread, so every migration step that is
     * not asynchronous finishes before init returns.
     */
    public static UpdateManager init(QcmMaker context) {
        instance = new UpdateManager(context);
        instance.checkVersion();
        return instance;
    }

    private void checkVersion() {


        // Locale support is recorded only on a run that lacks the key; migrate later reads it,
        // with true as the default, to learn whether the locale was unsupported before.
        if (!maker.getMonetizerSettings().contains("localized_state")) {
            maker.getMonetizerSettings().put("localized_state", QcmMaker.getInstance().isSystemLocaleSupported());
        }
        // A missing version key means a fresh install: it is set to 210, so lastVersion below
        // equals currentVersion and no migration runs.
        if (!maker.getMonetizerSettings().contains("last_know_code_version")) {
            maker.getMonetizerSettings().put("last_know_code_version", 210);
            markFirstInstall(210);

        }

        // The same literal 210 also appears in getLastVersion, addListener and the fresh-install
        // branch above, so all of them must change together.
        int currentVersion = 210;
        int lastVersion = getLastVersion();

        //lancer la mise a jour



        if (currentVersion != lastVersion) {
            updating = true;
            try {


                // A true result means migrate finished synchronously; false means an asynchronous
                // branch calls notifyUpdateFinished itself, so it is not called here.
                if (runUpdate(lastVersion, currentVersion)) {
                    notifyUpdateFinished(lastVersion, currentVersion, true);

                }
            } catch (Exception e) {
                // An exception from a listener or a migration step shows an error toast and
                // reports failure, which also clears updating.
                if (maker != null) {
                    ToastUtils.makeToastFromResource(maker, ResourceIds.UPDATE_ERROR, 0).show();
                }
                notifyUpdateFinished(lastVersion, currentVersion, false);

            } finally {
                // Runs on success, on failure and on asynchronous hand-off, so a failed migration
                // is not retried on the next start; upgrading from 150 stores
                // previous_code_version 150 and last_know_code_version 210.
                maker.getMonetizerSettings().put("previous_code_version", lastVersion);
                maker.getMonetizerSettings().put("last_know_code_version", currentVersion);
            }


        }

    }

    public static boolean isInitialized() {
        return instance != null;
    }

    private void notifyUpdateFinished(int old, int current, boolean result) {
        if (!listeners.isEmpty()) {
            for (UpdateListener listener : ((ConcurrentLinkedQueue<UpdateListener>) this.listeners)) {
                listener.onUpdateFinished(old, current, result);
            }

        }
        // hasUpdateTime and getLastUpdateTime read this timestamp, which is written after every
        // listener has been notified.
        maker.getMonetizerSettings().put("last_version_update_at", System.currentTimeMillis());
        updating = false;
    }

    private void notifyUpdateProgress(int old, int current, int index, int max, boolean result) {
        if (!listeners.isEmpty()) {
            for (UpdateListener listener : ((ConcurrentLinkedQueue<UpdateListener>) this.listeners)) {
                listener.onUpdateProgress(old, current, index, max);
            }

        }

    }

    /**
     * Called only when last_know_code_version was absent, so this key holds the version that was
     * first installed.
     */
    private void markFirstInstall(int currentVersion) {
        maker.getMonetizerSettings().put("first_install_code_version", currentVersion);
    }

    /**
     * Each step is gated on the old version and checked in this order, so one old version can go
     * through several steps. Early returns skip markFeedbackTime at the end. For example, from 150
     * on Android 11: the cache is cleared, first_play_time is logged (150 < 195), the update_info
     * check runs (150 < 199), the locale check runs (150 < 152), and the storage block then
     * returns true, skipping the steps for 146, 141 and lower.
     */
    private boolean migrate(final int from, final int to) {
        // refreshAds runs when the engine becomes ready, which may be after migrate has returned.
        QcmMaker.getInstance().ensureEngineReady().then(result -> refreshAds((Task2.TaskResult) result));
        // The cache is cleared on every version change, whatever the old version.
        FileUtils.clearDirectory(maker.getCacheDir());
        boolean migrated = true;
        if (from < 195) {
            AnalyticsTracker.getInstance(this.maker).logStore().put("first_play_time", System.currentTimeMillis());
        }

        if (from > 152) {
            // The prompts are re-armed only if the locale was unsupported on an earlier run and is
            // supported now; migrated then becomes false, so markFeedbackTime is skipped if it is
            // reached.
            if (!this.maker.getMonetizerSettings().getBoolean("localized_state", true)) {
                if (QcmMaker.getInstance().isSystemLocaleSupported()) {

                    FeedbackManager.getInstance().resetFeedbackState("update_translation_info");
                    FeedbackManager.getInstance().setEligible("update_translation_info", true);
                    FeedbackManager.getInstance().resetFeedbackState("update_translation_rating");
                    FeedbackManager.getInstance().setEligible("update_translation_rating", true);

                    OnboardingUtils.show("home", "localization_update");
                    OnboardingUtils.show("home", "overview");
                    OnboardingUtils.show("home", "overview");
                    OnboardingUtils.show("qcmfile_found_list", "overview");
                    migrated = false;
                    FeedbackManager.getInstance().forceFeedback();


                }


            }
        }

        if (from < 199) {
            String showQna = "update_info";
            // update_info is re-armed only for users with at least three added QnA entries, or for
            // discover users.
            if ((QcmMaker.getAnalytics().qnaAddedCount() >= 3 || FeedbackManager.getInstance().isDiscoverUser())) {
                FeedbackManager.getInstance().resetFeedbackState(showQna);
                FeedbackManager.getInstance().setEligibleTrue(showQna);
                FeedbackManager.getInstance().setForceFeedback(true);

            }
        }
        /**
         * Check a possible language correction
         */
        if (from < 152) {

            Locale locale = QcmMaker.getSystemLocale();
            if (locale != null) {
                String systemLc = locale.getLanguage().toLowerCase();
                String counterCheck = locale.getLanguage().toLowerCase();
                String old = QcmMaker.getInstance().getMonetizerSettings().getString("locale", systemLc).toLowerCase();

                // Acts only when the system language code contains it or de and differs from the
                // stored locale: system de with stored en drops the stored locale, applies de and
                // logs update_local_rebased_de. When no locale is stored, old equals systemLc and
                // nothing changes.
                if (counterCheck != null && (systemLc.contains("it") || systemLc.contains("de")) && !systemLc.equals(old)) {
                    QcmMaker.getInstance().getMonetizerSettings().remove("locale");
                    QcmMaker.getInstance().applyLocaleOptional(locale, false);


                    QcmMaker.getAnalytics().logSystemEvent("update_local_rebased_" + systemLc);
                }
            }
            // On Android 11 (API 30) and later this block returns true whatever the permission
            // check gives, so for versions below 152 the steps for 146, 141, 105 and 96, and
            // markFeedbackTime, never run on such devices.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

                // Runs when all-files access is missing or legacy external storage is off: it
                // enables app storage, resumes messaging, disables the store-rating prompts,
                // forces update_info, and records the switch in analytics and in the settings.
                if (!PermissionUtils.hasManageExternalStorage(maker) || !Environment.isExternalStorageLegacy()) {


                    QcmMaker.getAppStorage().setEnabled(true);
                    MessagingService.setSuspended(false);

                    FeedbackManager.getInstance().resetFeedbackState("update_info");
                    FeedbackManager.getInstance().setEligible("update_info", true);
                    FeedbackManager.getInstance().setEligible("gplay_vote", false);
                    FeedbackManager.getInstance().setEligible("gplay_rate_5_stars", false);
                    FeedbackManager.getInstance().setRateInvitationAllowed(false);
                    FeedbackManager.getInstance().setForceFeedback(true);

                    final AnalyticsTracker analytics = QcmMaker.getAnalytics();
                    analytics.logSystemEvent("update_to_saf_ " + Build.VERSION.SDK_INT);
                    analytics.setUserProperty("migrated_to_saf", true);
                    QcmMaker.getInstance().getMonetizerSettings().put("migrated_to_saf", true);
                    return true;
                }
                return true;

            }
        }


        if (from < 146) {
            try {

                // Reads the file's last-modified time from shared_prefs/quasatro.dbdb_file.xml.
                // Failures are only printed, so the later steps still run.
                File prefsFile = new File(maker.getFilesDir().getParentFile(), "shared_prefs/" + ("quasatro.db".replace("/", "")) + "db_file.xml");

                if (prefsFile.exists()) {

                    long storageTime = prefsFile.lastModified();
                    SharedPreferences storage = this.maker.getSharedPreferences(("quasatro.db".replace("/", "")) + "db_file", Context.MODE_PRIVATE);


                    // This pattern formats with the device's default locale and time zone.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                    SharedPreferences.Editor editor = storage.edit();
                    String creationTime = format.format(new Date(storageTime));

                    editor.putString("creation_time", creationTime);

                    editor.apply();

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        //from 141
        if (from < 141) {
            // The switch to dual workspace happens only if the mode is not already dual and the
            // network client has entries; tracking is turned back on afterwards even if it was off
            // before.
            if (!QcmMaker.isDualWorkspace() && QcmMaker.getNetworkClient().getCount() > 0) {
                AnalyticsTracker.setEnabled(false);
                QcmMaker.applyWorkspaceMode(QcmMaker.WorkspaceMode.DUAL, true);
                AnalyticsTracker.setEnabled(true);


            }
            // Whenever single mode is supported, update_info is forced and the current workspace
            // mode is logged.
            if (QcmMaker.isWorkspaceModeSupported(QcmMaker.WorkspaceMode.SINGLE)) {

                String showQna = "update_info";

                FeedbackManager.getInstance().resetFeedbackState(showQna);
                FeedbackManager.getInstance().setEligible(showQna, true);
                FeedbackManager.getInstance().forceFeedback();
                migrated = false;
                QcmMaker.getAnalytics().logSystemEvent("update_workspace_" + QcmMaker.getWorkspaceMode());
            }
        }
        if (from < 96) {

            final String localLang = Locale.getDefault().getLanguage().toLowerCase();
            // Portuguese locales get the update prompts re-armed and the onboarding shown; every
            // other locale has both prompts made ineligible.
            boolean pt = localLang.contains("pt");

            if (pt) {
                String showQna = "update_info";
                String showRate = "update_rating";
                FeedbackManager.getInstance().resetFeedbackState(showQna);
                FeedbackManager.getInstance().resetFeedbackState(showRate);
                FeedbackManager.getInstance().clearLastFeedback();
                OnboardingUtils.show("home", "overview");
                OnboardingUtils.show("home", "overview");
                OnboardingUtils.show("qcmfile_found_list", "overview");


            }
            FeedbackManager.getInstance().setEligible("update_info", pt);
            FeedbackManager.getInstance().setEligible("update_rating", pt);
            // Returns before markFeedbackTime, even while migrated is still true.
            return true;
        } else if (from >= 25 && from < 27) {


            Log.d("UpdateManager", "start migration process");

            // Progress is reported for each processed package, with mode 1 counted as success; the
            // promise reports the final result, and returning false keeps checkVersion from
            // reporting a second finish.
            ProjectMigrator.getInstance().loadProjectsAsync().addListener(new ProcessPackagesTask.PackageListener() {
                @Override
                public void onPackageProcessed(List packages, QPackage qPackage, int order, int mode) {

                    notifyUpdateProgress(from, to, order, packages.size(), mode == 1);
                }
            }).then(new AsyncTask.PromiseCallback<AsyncTask>() {
                @Override
                public void onPromise(AsyncTask task) {


                    // A null task counts as failure.
                    notifyUpdateFinished(from, to, task != null && task.isSuccessful());
                }
            });
            return false;


        } else if (from < 105) {

            ManageCompatibilityOnboarding.setEnable(true);
            // Here pt marks a Spanish locale: it makes update_rating eligible only for es, while
            // update_info is always made eligible.
            boolean pt = false;
            final String localLang = Locale.getDefault().getLanguage().toLowerCase();

            String showQna = "update_info";
            String showRate = "update_rating";
            final String es = "es";
            if (localLang.contains(es)) {

                OnboardingUtils.show("home", "localization_update");

                OnboardingUtils.show("qcmfile_found_list", "overview");
                pt = true;
            } else {
                OnboardingUtils.hide("home", "localization_update");
            }
            FeedbackManager.getInstance().resetFeedbackState(showRate);

            FeedbackManager.getInstance().setEligible(showRate, pt);
            FeedbackManager.getInstance().resetFeedbackState(showQna);
            FeedbackManager.getInstance().setEligible(showQna, true);
            FeedbackManager.getInstance().forceFeedback();

            // Loads only the projects that match MIGRATION_FILTER; completion and success come
            // from the promise, so this branch returns false.
            ProjectMigrator.getInstance()
                    .loadProjects(ProjectTask.MIGRATION_FILTER)
                    .addListener(new ProjectTask.ProjectListener() {
                        @Override
                        public void onPackageProcessed(List projectList, QPackage project, int index, int actionResult) {
                            notifyUpdateProgress(from, to, index, projectList.size(), actionResult == 1);
                        }

                    }).then(new AsyncTask.PromiseCallback<AsyncTask>() {
                        @Override
                        public void onPromise(AsyncTask task) {
                            notifyUpdateFinished(from, to, task != null && task.isSuccessful());
                        }
                    });
            return false;
        }
        // Reached only when no earlier step returned; migrated is false if the locale or workspace
        // step forced feedback.
        if (migrated) {
            FeedbackManager.getInstance().markFeedbackTime();
        }

        return true;

    }

    public int getLastVersion() {
        // The default of 210 makes a missing key read as already up to date.
        return maker.getMonetizerSettings().getInt("last_know_code_version", 210);
    }

    public long getLastUpdateTime() {
        // With no stored time the current time is returned, so hasUpdateTime is the way to tell
        // whether an update was ever recorded.
        return maker.getMonetizerSettings().getLong("last_version_update_at", System.currentTimeMillis());
    }

    public int getPreviousVersion() {
        // Falls back to the last known version when no update has been recorded.
        return maker.getMonetizerSettings().getInt("previous_code_version", getLastVersion());

    }

    public boolean isUpdating() {
        return updating;
    }

    /**
     * During an update the listener first gets onUpdateStarted with the stored previous version
     * and 210, even if it is a duplicate; the method returns false for null or for a listener
     * already registered.
     */
    public boolean addListener(UpdateListener listener) {

        boolean result = false;
        if (isUpdating() && listener != null) {
            listener.onUpdateStarted(getPreviousVersion(), 210);
        }

        if (listener != null && !listeners.contains(listener)) {
            result = listeners.add(listener);
        }


        return result;
    }

    public boolean removeListener(UpdateListener listener) {
        // Returns whether the listener was registered; both contains and remove match by equals.
        return listeners.remove(listener);
    }

    public boolean hasUpdateTime() {
        return maker.getMonetizerSettings().has("last_version_update_at");

    }

    @Override
    public String toString() {
        return super.toString();
    }

    /**
     * Start events and synchronous finish events run on the thread that called checkVersion;
     * progress events and asynchronous finish events run on whatever thread the task library calls
     * back on.
     */
    public interface UpdateListener {
        public void onUpdateStarted(int oldVersion, int currentVersion);

        public void onUpdateProgress(int oldVersion, int currentVersion, int index, int quantity);

        public void onUpdateFinished(int oldVersion, int currentVersion, boolean success);
    }
}
