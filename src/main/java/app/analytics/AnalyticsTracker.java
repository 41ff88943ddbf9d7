/*
 * Turns app actions into Firebase Analytics events and user properties, and keeps running counters
 * in local key-value stores obtained from AnalyticsProvider. One process-wide instance is created
 * by getInstance (or from), and the static enabled flag is copied into Firebase's collection
 * setting whenever the flag is set or the instance is created. Event methods generally return
 * early unless enabled (or isReady), fill a Bundle through the shared helpers putPackageParams,
 * putSummaryParams and putItemParams, and log one event whose name often embeds a caller's
 * argument. Screen and disposition events are debounced on a main-thread Handler, so only the
 * latest request within the delay is sent, and sendPending flushes them at once. Counters kept in
 * the "log", play-count and edition-count stores feed updateQpProperties, which copies their
 * totals into user properties.
 */
package app.analytics;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwner;

import app.monetization.ui.AdsSettingsFragment;
import app.monetization.ui.PremiumInfoFragment;
import app.monetization.ui.ProductsFragment;
import app.monetization.ui.SubscriptionFragment;
import app.monetization.ui.SubscriptionOptionsFragment;
import app.bootstrap.WorkspaceStorage;
import app.cache.DocumentUriUtils;
import app.cache.FileLoader;
import app.promise.ItemAdapter;
import app.promise.NavigationControls;
import app.promise.Task;
import app.promise.TestScreen;
import app.storage.FileStorageBase;

import com.android.qmaker.core.entities.User;
import com.android.qmaker.core.uis.onboarding.BaseOnboarding;
import com.android.quasatro.creator.entities.ImportResult;
import com.android.qmaker.exercise.activities.ExerciseActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.app.uis.activities.BillingProductActivity;
import com.solrozo.qcm.monetizations.core.PremiumPointManager;
import com.solrozo.qcm.monetizations.core.Receipt;
import com.solrozo.qcm.monetizations.core.Subscription;
import com.solrozo.qcm.monetizations.core.TrialManager;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.quasatro.core.engines.QSystem;
import com.quasatro.core.engines.TestManager;
import com.quasatro.core.entities.CopySheet;
import com.quasatro.core.entities.KnowledgeLevel;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Questionnaire;
import com.quasatro.core.entities.Subject;
import com.quasatro.core.entities.Test;
import com.quasatro.core.interfaces.IDHolder;
import com.quasatro.core.interfaces.IconItem;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.QFileUtils;

import java.net.URI;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.core.AnalyticsProvider;
import app.core.PreviewOptions;
import app.items.SelectableItem;
import store.KeyValueStore;
import network.NetworkUtils;
import app.pages.PageView;
import utils.IconUtils;
import utils.StringUtils;

/**
 * Holds one FirebaseAnalytics handle built from the application context. Because the instance and
 * the enabled flag are static, every caller reaching the tracker through getInstance shares the
 * same pending screen and disposition runnables.
 */
public class AnalyticsTracker {
    /**
     * Null until getInstance first runs; isReady reads this field instead of this, so getInstance
     * must have been called before isReady is used.
     */
    static AnalyticsTracker instance;
    /**
     * Starts false, so nothing is logged until setEnabled(true). Several store counters are still
     * written while it is false (premium point totals, the first opt-in time).
     */
    static boolean enabled;
    private final FirebaseAnalytics firebase;
    /**
     * Bound to the main looper, so delayed runnables run on the UI thread, where
     * activity.isFinishing, controls.isVisible and the adapter's item count are read.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * At most one pending runnable of each kind: scheduling a new one removes the previous one
     * from the handler first, and sendPending clears both.
     */
    Runnable screenRunnable, dispositionRunnable;
    /**
     * Kept as passed in, while Firebase itself is given the application context.
     */
    Context context;

    private AnalyticsTracker(Context appContext) {
        firebase = FirebaseAnalytics.getInstance(appContext.getApplicationContext());
        this.context = appContext;
    }

    /**
     * True only when logging is enabled and the shared instance holds a Firebase handle. Methods
     * that check this instead of enabled alone additionally depend on getInstance having run.
     */
    public static boolean isReady() {
        return enabled && instance.firebase != null;
    }

    /**
     * Writes the QnaAddedParams entries into the given store with one putAll. Its only caller is
     * the worker thread in logQnaAdded, which holds the tracker's monitor, so the read of the old
     * total and this write happen as one step.
     */
    private void recordQnaAdded(FileStorageBase store, int qnaAddedCount, int qnaTotalAdded, QPackage qPackage) {
        QnaAddedParams params = new QnaAddedParams(this, qnaAddedCount, qnaTotalAdded, qPackage);
        store.putAll(params);
    }

    /**
     * Runs on a worker thread started by logExerciserLeave. putTestParams also counts a reader use
     * in the log store, so every leave is counted as a use. Any exception is printed; if it
     * happens before the last logEvent, the leave event is not sent.
     */
    private void logTestLeave(TestManager manager) {
        try {

            Test t = manager.getCurrentTest();
            CopySheet copySheet = manager.getTestCopySheet();
            Bundle result = new Bundle();
            putTestParams(result, t);
            String leaveEvent = "leave_exerciser";
            // Only a test in state 6 gets a score, an optional evaluation event and the stored
            // finish data; other states send just the leave event.
            if (t.state == 6) {
                double rating = copySheet.getRating().eval();
                result.putDouble("score", rating);
                String ev = "leave_exerciser_eval";
                String name = t.getStringExtra("quasatro_reader_name");
                // The suffix depends on which reader ran the test: "_0" when the reader name
                // contains ExerciseActivity's canonical name, "_1" for any other name, and no
                // suffix when the test carries no reader name.
                if (name != null) {
                    if (name.contains(ExerciseActivity.class.getCanonicalName())) {
                        ev = ev.concat("_0");
                    } else
                        ev = ev.concat("_1");
                }

                // The evaluation event is sent only for a rating of at least 0.75. Example: rating
                // 1.0 in ExerciseActivity gives "leave_exerciser_eval_0_ok"; rating 0.8 in another
                // reader gives "leave_exerciser_eval_1_good"; rating 0.5 sends no evaluation
                // event, only the leave event with its score.
                if (rating >= 0.75) {
                    if (rating >= 1)
                        ev = ev.concat("_ok");
                    else
                        ev = ev.concat("_good");
                    firebase.logEvent(ev, result);
                }

                // Stored for every state-6 leave, whatever the rating, so the log store always
                // holds the last finished test's score and questionnaire id.
                TestFinishedParams finishedParams = new TestFinishedParams(this, rating, t);
                logStore().putAll(finishedParams);

            }

            // The same bundle travels with the leave event, so it includes the score whenever the
            // test was evaluated.
            firebase.logEvent(leaveEvent, result);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * With a null origin, logAdsPlanOptIn never adds the "_ef" suffix.
     */
    private void setAdsPlan(boolean optIn, int plan) {
        setAdsPlanInternal(optIn, plan, null);
    }

    private void setAdsPlanInternal(boolean optIn, int plan, String from) {
        logAdsPlanOptIn(optIn, plan, from);
    }

    /**
     * Sends the origin, the current test's parameters and the cause chosen by logTestCompleted.
     */
    private void logTestFinished(String from, String cause, TestManager manager) {
        Bundle b = new Bundle();
        b.putString("origin", from);
        putManagerParams(b, manager);
        b.putString("cause", cause);
        firebase.logEvent("test_finished", b);

    }

    /**
     * Builds "opt_in_ads_plan" or "opt_out_ads_plan". On opt-in, "_<change>" is appended when
     * change is positive and "_ef" when an origin is given that differs from
     * BillingProductActivity's simple name. Example: (true, 2, "MainActivity") gives the billing
     * name "opt_in_ads_plan_2_ef", then an "opt_in_ads_plan" event with change 2, that origin and
     * cause "enforced".
     */
    private void logAdsPlanOptIn(boolean compact, int change, String from) {
        String ev = "opt_" + (compact ? "in" : "out") + "_ads_plan";
        boolean edgeForced = false;
        if (compact) {
            ev = ev + (change > 0 ? "_" + change : "");
            if (from != null && !from.equals(BillingProductActivity.class.getSimpleName())) {
                edgeForced = true;
                ev = ev + "_ef";
            }
        }
        // The composed name is sent as the "name" parameter of a billing_event, which itself is
        // skipped unless isReady.
        logBillingEventInternal(ev, from);
        // Only an opt-in sends the separate event and records the first opt-in time; an opt-out
        // ends after the billing event.
        if (compact) {
            if (AnalyticsTracker.isReady()) {
                Bundle b = new Bundle();
                if (change > 0)
                    b.putInt("change", change);
                if (!StringUtils.isEmpty(from))
                    b.putString("origin", from);
                b.putString("cause", edgeForced ? "enforced" : "requested");
                firebase.logEvent("opt_in_ads_plan", b);
            }
            // Written once, on the first opt-in, and never overwritten; it is not gated by
            // isReady. firstOptInTime reads it back, with -1 while absent.
            KeyValueStore store = logStore();
            if (!store.contains("first_time_opt_in_ads_based_plan"))
                store.putLong("first_time_opt_in_ads_based_plan", System.currentTimeMillis());
        }
    }

    /**
     * Every billing sub-event funnels into one "billing_event", told apart by its "name"
     * parameter; the origin is added only when it is non-empty.
     */
    private void logBillingEvent(String event, String from) {
        if (!AnalyticsTracker.isReady())
            return;

        Bundle params = new Bundle();
        params.putString("name", event);
        if (!StringUtils.isEmpty(from))
            params.putString("origin", from);
        firebase.logEvent("billing_event", params);
    }

    /**
     * Checks only the enabled flag, not isReady.
     */
    private void logInterpreterUpdate(String from) {
        if (!AnalyticsTracker.enabled)
            return;

        Bundle params = new Bundle();
        if (!StringUtils.isEmpty(from))
            params.putString("origin", from);
        firebase.logEvent("interpreter_app_update", params);
    }

    /**
     * Sends "<target>_focus". It does not check enabled itself; its only caller is the screen
     * runnable, which was scheduled while enabled.
     */
    private void logFocus(String target, Bundle params) {
        if (StringUtils.isEmpty(target))
            return;
        firebase.logEvent(target + "_focus", params);
    }

    /**
     * A null name sends nothing. Example: logPreferenceChange("theme", "dark", "Settings") arrives
     * here as name "theme=dark" with origin "Settings".
     */
    private void logSettingsChanged(String name, String from) {
        if (!isReady() || name == null)
            return;
        Bundle params = new Bundle();
        if (!StringUtils.isEmpty(from))
            params.putString("origin", from);
        params.putString("name", name);
        firebase.logEvent("settings_changed", params);
    }

    /**
     * Already-scheduled screen and disposition runnables do not read the flag again, so disabling
     * does not cancel them; they still fire when due or when sendPending runs.
     */
    public static void setEnabled(boolean enabled) {
        AnalyticsTracker.enabled = enabled;
        // Without an instance yet, only the static flag changes; getInstance applies it to
        // Firebase when it creates the instance.
        if (instance != null) {
            instance.firebase.setAnalyticsCollectionEnabled(enabled);
        }
    }

    /**
     * Reads the test from the manager and fills the bundle as putTestParams does, including its
     * reader use counters.
     */
    private void putManagerParams(Bundle dest, TestManager manager) {
        Test test = manager.getCurrentTest();
        putTestParams(dest, test);
    }

    /**
     * Besides filling the bundle, each call with a reader name increments
     * "player_use_count_<reader>" and stamps "player_last_use_<reader>" in the log store, so
     * logTestStarted, logTestLeave, logTestFinished, logTestCorrection and logReviewTestChoice
     * each count as one use.
     */
    private void putTestParams(Bundle dest, Test test) {
        String playerPkg = test.getStringExtra("quasatro_reader_name");
        if (!StringUtils.isEmpty(playerPkg)) {
            dest.putString("reader_name", playerPkg);

            FileStorageBase storage = logStore();
            storage.increment("player_use_count_" + playerPkg);
            storage.putLong("player_last_use_" + playerPkg, System.currentTimeMillis());

        }

        Questionnaire questionnaire = test.getQuestionnaire();
        if (questionnaire.getConfig() != null) {
            long millis = questionnaire.getConfig().getDuration();
            // Only durations strictly between 0 and 18,000,000 ms (five hours) are sent;
            // putSummaryParams reports the rest as "limitless".
            if (millis > 0 && millis < 18000000L) {
                // TimeUnit conversion truncates: 90,000 ms gives 90 and 1,500 ms gives 1.
                long seconds = TimeUnit.SECONDS.convert(millis, TimeUnit.MILLISECONDS);
                dest.putLong("duration", seconds);
            }
        }

        // The questionnaire is passed as its summary type, so the package-level fields come from
        // the questionnaire itself.
        putSummaryParams(dest, questionnaire);
    }

    /**
     * Fills item_id, item_name (the title lowercased, e.g. "Algebra Basics" becomes "algebra
     * basics"), has_description as a boolean and has_picture as the string "true" or "false". An
     * empty id on a Subject gives "unknown_Subject_id". Keys are filled in order and any exception
     * is printed, so a failure leaves the later keys unset.
     */
    private void putItemParams(Bundle dest, IconItem item) {
        try {
            // The item is cast to IDHolder to read its id, so the item type must implement it for
            // item_id to be filled.
            dest.putString("item_id", item == null || StringUtils.isEmpty(((IDHolder) item).getId()) ? "unknown_" + item.getClass().getSimpleName() + "_id" : ((IDHolder) item).getId());
            dest.putString("item_name", item == null || StringUtils.isEmpty(item.getTitle()) ? "unknown_" + item.getClass().getSimpleName() + "_title" : item.getTitle().toString().toLowerCase());
            dest.putBoolean("has_description", item != null && !StringUtils.isEmpty(StringUtils.asString(item.getDescription())));
            dest.putString("has_picture", item == null || StringUtils.isEmpty(item.getIconUri()) ? "false" : "true");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null package or a package without a summary adds nothing, so events still send whatever
     * other parameters their caller added.
     */
    private void putPackageParams(Bundle dest, QPackage qp) {
        if (qp == null)
            return;
        QSummary summary = qp.getSummary();
        if (summary != null)
            putSummaryParams(dest, summary);
    }

    /**
     * Adds the item fields, then subject and level titles with "subject_undefined" or
     * "level_undefined" placeholders, the config flags, and question_count 0 and config_language
     * "unknown" when there is no config. Any exception is printed and leaves the keys after it
     * unset.
     */
    private void putSummaryParams(Bundle dest, QSummary summary) {
        try {
            putItemParams(dest, summary);
            dest.putString("subject", summary.hasSubject() ? summary.getSubject().getTitle() : "subject_undefined");
            dest.putString("knowledgeLevel", summary.getLevel() != null ? summary.getLevel().getTitle() : "level_undefined");
            dest.putBoolean("config_randomise", summary.isRandomEnable());
            dest.putBoolean("config_smart_choice", summary.getConfig() != null && summary.getConfig().isSmartChoiceEnable());
            dest.putString("config_language", summary.getConfig() == null || StringUtils.isEmpty(summary.getConfig().getLanguage()) ? "unknown" : summary.getConfig().getLanguage());

            dest.putInt("question_count", summary.getConfig() != null ? summary.getConfig().getTotalQuestionCount() : 0);
            dest.putInt("contributor_count", summary.getContributors() != null ? summary.getContributors().size() : 0);
            String specialAspects = "";
            // Reading the duration needs a config; the "characteristics" key is the last one
            // filled, so a failure here loses only that key.
            long duration = summary.getConfig().getDuration();
            // The same boundary putTestParams uses: a negative duration or one of 18,000,000 ms or
            // more is tagged "limitless"; any duration in between adds no "characteristics" key.
            if (duration < 0 || duration >= 18000000L) {
                specialAspects = specialAspects.concat("limitless") ;
            }

            if (!TextUtils.isEmpty(specialAspects)) {
                dest.putString("characteristics", specialAspects);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns "qp_project" for a QcmFile whose system is the project repository's system (compared
     * by identity), "qcm_file" for any other QcmFile and "unknown" for every other package type.
     */
    private String packageType(QPackage qPackage) {
        if (qPackage instanceof QcmFile) {
            return qPackage.getSystem() == AnalyticsProvider.getProjectRepository().getSystem() ? "qp_project" : "qcm_file";
        }

        return "unknown";
    }

    /**
     * The first call fixes the context and applies the enabled flag; later calls return the same
     * instance and ignore their argument.
     */
    public static AnalyticsTracker getInstance(Context appContext) {
        if (instance != null)
            return instance;
        instance = new AnalyticsTracker(appContext);
        instance.firebase.setAnalyticsCollectionEnabled(enabled);
        return instance;
    }

    /**
     * Sums the per-package question counts that logSystemChange stores under each built package's
     * title. Example: {A: 10, B: 5} gives 15. Any exception while reading yields 0.
     */
    public int totalBuildQaCount() {
        try {
            FileStorageBase store = AnalyticsProvider.getStore("log_build_qa_count");
            Map<String, Object> values = store.getAll();
            int result = 0;
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                result += IconUtils.toInt(entry.getValue());
            }
            return result;
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * The migration events carry no parameters and check only the enabled flag.
     */
    public void logMigrationFailedAbandoned() {
        if (!enabled)
            return;
        firebase.logEvent("migration_failed_abandoned", null);
    }

    /**
     * A non-empty action is joined to the name with a colon: ("open", "denied") sends name
     * "open:denied"; a null event sends nothing.
     */
    public void logSafEvent(String event, String action) {
        if (!isReady() || event == null)
            return;
        Bundle params = new Bundle();
        if (!StringUtils.isEmpty(action)) event = event + ":" + action;
        params.putString("name", event);
        firebase.logEvent("saf_event", params);
    }

    /**
     * Counts keys, not edits: logSystemChange keys this store by project title, so this is the
     * number of distinct project titles edited.
     */
    public int qpEditionCount() {
        FileStorageBase store = AnalyticsProvider.getStore("log_qproject_question_edition_count");
        return store.size();
    }

    public void logMigrationFailedNoChoice() {

        if (!enabled)
            return;

        firebase.logEvent("migration_failed_no_choice", null);
    }

    /**
     * The text is used as the settings_changed name with no origin.
     */
    public void logSettingsLanguage(String result) {
        logSettingsChanged(result, null);
    }

    /**
     * Counts keys of the play-count store, which logTestPlay keys by summary id, so this is the
     * number of distinct quizzes played; quizPlaySessionCount sums their plays.
     */
    public int quizPlayCount() {
        FileStorageBase store = AnalyticsProvider.getStore("log_quiz_play_count");
        return store.size();
    }

    public void logMigrationFailedRetry() {
        if (!enabled)
            return;

        firebase.logEvent("migration_failed_retry", null);
    }

    /**
     * The boolean is appended as text, giving "qp_desk_shcut_add_true" or
     * "qp_desk_shcut_add_false".
     */
    public void logDeskShortcutAdd(String from, QPackage qPackage, boolean state) {
        if (!enabled)
            return;
        if (qPackage == null)
            return;

        Bundle params = new Bundle();
        putPackageParams(params, qPackage);
        if (!StringUtils.isEmpty(from))
            params.putString("origin", from);
        firebase.logEvent("qp_desk_shcut_add_" + state, params);
    }

    public int totalQnaEditionCount() {
        try {
            FileStorageBase store = AnalyticsProvider.getStore("log_qproject_question_edition_count");
            Map<String, Object> values = store.getAll();
            int result = 0;
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                result += IconUtils.toInt(entry.getValue());
            }
            return result;
        } catch (Exception ex) {
            return 0;
        }
    }

    public void logMigrationPaused() {
        if (!enabled)
            return;
        firebase.logEvent("migration_paused", null);
    }

    /**
     * The id becomes part of the event name; Java string concatenation turns a null id into
     * "shortcut_opened_null".
     */
    public void logShortcutOpened(String shortcutId) {
        if (!enabled)
            return;
        firebase.logEvent("shortcut_opened_" + shortcutId, null);
    }

    /**
     * Local mirror of values sent as user properties; setUserId, setUserProperty and setQpProperty
     * write to it.
     */
    FileStorageBase userProperties() {
        return AnalyticsProvider.getStore("user_properties");
    }

    public void logMigrationResumed() {
        if (!enabled)
            return;
        firebase.logEvent("migration_resumed", null);
    }

    public void logAuthorInfoShown(String from, QPackage qPackage) {
        if (!enabled)
            return;
        if (qPackage == null)
            return;

        Bundle params = new Bundle();
        putPackageParams(params, qPackage);
        if (!StringUtils.isEmpty(from))
            params.putString("origin", from);
        firebase.logEvent("show_author_info", params);
    }

    /**
     * "first_init" defaults to true, so only the first call while enabled can log a registration,
     * and only if a user is already logged in. The flag is cleared even when nobody is logged in,
     * so a later login is not reported here; while disabled the method returns first and the flag
     * stays set.
     */
    public void logFirstInit() {
        if (!enabled)
            return;

        if (AnalyticsProvider.getPreferences().getBoolean("first_init", true) && AnalyticsProvider.isUserLoggedIn())
            logUserRegistered(AnalyticsProvider.getCurrentUser());

        AnalyticsProvider.getPreferences().putBoolean("first_init", false);
    }

    public void logMigrationStarted() {
        if (!enabled)
            return;
        firebase.logEvent("migration_started", null);
    }

    public void logContribInfoShown(QPackage qPackage) {
        if (!enabled)
            return;

        if (qPackage == null)
            return;

        Bundle params = new Bundle();
        putPackageParams(params, qPackage);
        firebase.logEvent("show_contrib_info", params);
    }

    /**
     * Reads the profile name from the app's own Bundle type and sends "<ev>_monetization_profile",
     * adding "name" only when the profile name is non-empty.
     */
    public void logMonetizationProfile(String ev, com.quasatro.core.utils.Bundle param) {
        if (!isReady())
            return;
        String name = param.getString("monetizationProfileName");

        Bundle params = new Bundle();
        if (!StringUtils.isEmpty(name)) params.putString("name", name);
        firebase.logEvent(ev + "_monetization_profile", params);
    }

    public void logEditLockShown(QPackage qPackage) {
        if (!enabled)
            return;
        if (qPackage == null)
            return;

        Bundle params = new Bundle();
        putPackageParams(params, qPackage);
        firebase.logEvent("show_edit_lock_qp", params);
    }

    public void logObdgDefault(BaseOnboarding onboarding, int state) {
        logObdg(onboarding, state, 0);
    }

    public void logEditLockedShown(QPackage qPackage) {
        if (!enabled)
            return;
        if (qPackage == null)
            return;

        Bundle params = new Bundle();
        putPackageParams(params, qPackage);
        firebase.logEvent("show_edit_qp_locked", params);
    }

    /**
     * Reads group and name from the onboarding and forwards them; logObdgDefault and logObdgShown
     * pass cause 0.
     */
    public void logObdg(BaseOnboarding onboarding, int state, int cause) {
        logObdgState(onboarding.getGroup(), onboarding.getName(), state, cause);
    }

    /**
     * Empty values become "none": the qpm value goes into the event name and the version into
     * "target". Example: (null, "3") sends "qp_conf_details_none" with target "3".
     */
    public void logQpConfDetails(String qpm, String ver) {
        if (!enabled)
            return;

        qpm = StringUtils.isEmpty(qpm) ? "none" : qpm;
        ver = StringUtils.isEmpty(ver) ? "none" : ver;

        Bundle params = new Bundle();
        params.putString("target", ver);
        firebase.logEvent("qp_conf_details_" + qpm, params);
    }

    /**
     * Passes change 0 and no origin, so the opt-in event name gets neither the change suffix nor
     * "_ef".
     */
    public void setAdsPlanOptIn(boolean optIn) {
        setAdsPlan(optIn, 0);
    }

    /**
     * State and cause are sent as strings. Example: group "home", name "tips", state 1, cause 0
     * gives "obdg_home_tips" with state "1" and cause "0".
     */
    public void logObdgState(String group, String name, int state, int cause) {
        if (!enabled)
            return;

        Bundle params = new Bundle();
        params.putString("state", state + "");
        params.putString("cause", cause + "");
        firebase.logEvent("obdg_" + group + "_" + name, params);
    }

    /**
     * Sends the setting's name as a system_error event with no cause.
     */
    public void logSettingsNamed(String namedSetting) {
        logSystemError(namedSetting, null);
    }

    /**
     * Debounced by 8 seconds: a new call removes the pending runnable, so only the latest name and
     * disposition within the window are logged. The name is not part of that replacement, so a
     * call with another name also replaces the pending one.
     */
    public void scheduleDisposition(String name, int disposition) {

        if (!enabled) {
            return;
        }

        if (dispositionRunnable != null) {
            handler.removeCallbacks(dispositionRunnable);
        }

        dispositionRunnable = new Runnable() {
            @Override
            public void run() {
                Bundle b = new Bundle();
                b.putInt("disposition", disposition);
                firebase.logEvent(name + "_dispo", b);
            }
        };

        handler.postDelayed(dispositionRunnable, 8000);
    }

    /**
     * A Throwable cause is reduced to its message and any cause is turned into text; a message of
     * null becomes the text "null". Example: an IOException with message "disk full" sends cause
     * "disk full".
     */
    public void logSystemError(String name, Object cause) {

        if (!enabled) {
            return;
        }

        if (TextUtils.isEmpty(name)) {
            return;
        }

        Bundle params = new Bundle();
        params.putString("name", name);
        if (cause != null) {
            if (cause instanceof Throwable) {
                cause = ((Throwable) cause).getMessage();
            }

            params.putString("cause", cause + "");

        }

        firebase.logEvent("system_error", params);
    }

    public void scheduleScreenView(final Activity activity, final NavigationControls controls, final String name) {
        if (!enabled) {
            return;
        }
        // Schedules with no extra parameters, so the focus event carries only content_length.
        scheduleScreenViewInternal(activity, controls, name, null);
    }

    public void logSystemWarningName(String name) {
        logSystemWarning(name, null);
    }

    /**
     * Passes the enabled flag as the opt-in choice and the activity's simple name as origin, so
     * while enabled any activity other than BillingProductActivity adds the "_ef" suffix, and
     * while disabled the opt-out name is built.
     */
    public void setAdsPlanForActivity(int i, Activity activity) {
        logAdsPlanOptIn(enabled, i, activity != null ? activity.getClass().getSimpleName() : null);
    }

    public void scheduleScreenViewDisposition(final Activity activity, final NavigationControls controls, final String name, int disposition) {
        if (!enabled) {
            return;
        }
        Bundle params = null;
        // A negative disposition means no extra parameters at all.
        if (disposition >= 0) {
            params = new Bundle();
            params.putInt("disposition", disposition);
        }
        scheduleScreenViewInternal(activity, controls, name, params);
    }

    /**
     * Same shape as logSystemError, sent as system_warning instead.
     */
    public void logSystemWarning(String name, Object cause) {

        if (!enabled) {
            return;
        }

        if (TextUtils.isEmpty(name)) {
            return;
        }


        Bundle params = new Bundle();
        params.putString("name", name);
        if (cause != null) {
            if (cause instanceof Throwable) {
                cause = ((Throwable) cause).getMessage();
            }

            params.putString("cause", cause + "");

        }

        firebase.logEvent("system_warning", params);
    }

    public void logShareApk(String from) {
        if (!enabled) return;

        Bundle b = new Bundle();
        if (from != null) {
            b.putString("origin", from);
        }
        firebase.logEvent("share_apk", b);
    }

    /**
     * Debounced by 2 seconds on the main thread, like scheduleDisposition. When the runnable fires
     * it does nothing unless the activity is not finishing and the controls are visible; a null
     * name falls back to the controls' simple class name.
     */
    public void scheduleScreenViewInternal(final Activity activity, final NavigationControls controls, final String name, final Bundle params) {
        if (!enabled) {
            return;
        }

        if (screenRunnable != null) {
            handler.removeCallbacks(screenRunnable);
        }

        screenRunnable = new Runnable() {
            @Override
            public void run() {
                if (activity != null && !activity.isFinishing()) {
                    try {
                        NavigationControls c = controls;
                        if (c != null && c.isVisible()) {
                            String _name = name == null ? controls.getClass().getSimpleName() : name;
                            firebase.setCurrentScreen(activity, _name, null);
                            // The caller's bundle is copied so that adding content_length does not
                            // change it and a repeated schedule with the same bundle stays
                            // unchanged.
                            Bundle info = params != null ? new Bundle(params) : new Bundle();
                            // The controls must also be an ItemAdapter; otherwise the cast throws
                            // after the current screen was already set, the exception is printed
                            // and the focus event is skipped.
                            info.putInt("content_length", ((ItemAdapter) controls).getItemCount());
                            logFocus(_name, info);
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            }
        };

        handler.postDelayed(screenRunnable, 2000);
    }

    /**
     * The origin goes into the event name, so each caller yields its own event.
     */
    public void logQaImportShown(String from) {
        if (!enabled) return;
        firebase.logEvent("show_qa_import_" + from, null);
    }

    public void logShareAppLink(String from) {
        if (!enabled) return;

        Bundle b = new Bundle();
        if (from != null) {
            b.putString("origin", from);
        }
        firebase.logEvent("share_app_link", b);
    }

    /**
     * The event name gets the URI scheme when it starts with "http" and always ends with the
     * absolute invoker. Example: a package with an https URI and invoker -3 gives
     * "test_play_https_3"; a file URI with invoker 1 gives "test_play_1" with scheme "file".
     */
    public void logTestPlay(String origin, QPackage qp, int invoker) {

        if (!enabled)
            return;

        if (qp == null)
            return;

        URI uri = QFileUtils.createURI(qp.getUriString());
        Bundle params = new Bundle();
        params.putString("origin", origin);
        putPackageParams(params, qp);
        String ev = "test_play";
        if (uri != null && !StringUtils.isEmpty(uri.getScheme())) {
            params.putString("scheme", uri.getScheme());
            if (uri.getScheme().startsWith("http"))
                ev = ev + "_" + uri.getScheme();
        }
        firebase.logEvent(ev + "_" + Math.abs(invoker), params);
        // The per-quiz play count is bumped only while enabled and after the event; it is keyed by
        // summary id, so the package must have a summary here.
        KeyValueStore store = AnalyticsProvider.getStore("log_quiz_play_count");
        int old = store.getInt(qp.getSummary().getId(), 0);
        old++;
        store.putInt(qp.getSummary().getId(), old);
    }

    public void logSubjectEdited(String from, Subject subject) {
        if (!enabled) return;

        if (subject == null)
            return;

        Bundle bundle = new Bundle();
        putItemParams(bundle, subject);
        bundle.putString("origin", from);
        firebase.logEvent("subject_edited", bundle);
    }

    /**
     * The page must be a valid index into items, whose elements are cast to
     * BillingProductActivity.ProductItem; the origin is the class of QcmMaker's current activity.
     */
    public void logBillingPageOpen(List items, int page) {

        if (!isReady() || items == null || items.isEmpty())
            return;

        Bundle params = new Bundle();
        Class mainClass = QcmMaker.getInstance().getCurrentActivityClass();
        if (mainClass != null)
            params.putString("origin", mainClass.getSimpleName());
        BillingProductActivity.ProductItem p = (BillingProductActivity.ProductItem) items.get(page);
        if (p != null)
            params.putString("item_name", p.getSku());
        firebase.logEvent("open_billing_page", params);

    }

    /**
     * State 0 adds no suffix; any other state adds its absolute value, so -2 gives
     * "show_play_qp_encrypted_2".
     */
    public void logEncryptedPlayShown(QPackage qPackage, int state) {
        if (!enabled)
            return;

        if (qPackage == null)
            return;
        Bundle params = new Bundle();
        putPackageParams(params, qPackage);
        firebase.logEvent("show_play_qp_encrypted" + (state == 0 ? "" : "_" + Math.abs(state)), params);
    }

    public void logSubjectIconMenu(Subject subject) {
        if (!enabled) return;

        if (subject == null)
            return;

        Bundle bundle = new Bundle();
        putItemParams(bundle, subject);
        firebase.logEvent("subject_icon_edit_menu", bundle);
    }

    /**
     * The screen name becomes the billing_event name, with the current activity's simple name as
     * origin.
     */
    public void logPremiumScreen(String screen) {
        logBillingEventFor(screen, QcmMaker.getInstance().getCurrentActivity());
    }

    public void logPremiumEvent(String called) {
        if (!enabled)
            return;

        if (TextUtils.isEmpty(called))
            return;

        Bundle bundle = new Bundle();
        bundle.putString("name", called);
        firebase.logEvent("premium_event", bundle);
    }

    /**
     * A subject updated within the last second also gets a subject_edited event. Example: updated
     * 500 ms ago gives both events, updated 5 s ago only subject_selected; a timestamp in the
     * future also counts, as the difference is negative.
     */
    public void logSubjectSelected(String from, Subject subject) {

        if (!enabled)
            return;

        if (subject == null)
            return;

        Bundle bundle = new Bundle();
        putItemParams(bundle, subject);
        bundle.putString("origin", from);
        firebase.logEvent("subject_selected", bundle);
        long udpate = subject.getUpdatedAtTimeStamp();
        if (System.currentTimeMillis() - udpate <= 1000)
            logSubjectEdited(from, subject);
    }

    public void logBillingEventFor(String event, Activity activity) {
        logBillingEvent(event, activity == null ? null : activity.getClass().getSimpleName());
    }

    /**
     * The running total is stored before the enabled check, so earnings accrue while logging is
     * off. The sum is cast to int: a stored 10 plus 2.5 points stores 12.
     */
    public void addPremiumPoints(double point) {

        KeyValueStore store = logStore();
        int t = (int) (store.getInt("total_earned_premium_pts", 0) + point);
        store.putInt("total_earned_premium_pts", t);
        if (!enabled)
            return;

        // "quantity" is the new total and "change" the amount just added; "value" is included only
        // when the point manager is initialized and reports a non-negative balance.
        QcmMaker.getAnalytics().setUserProperty("total_earned_premium_pts", t);
        Bundle params = new Bundle();
        params.putDouble("quantity", t);
        params.putDouble("change", point);
        if (PremiumPointManager.isInitialized()) {
            double p = PremiumPointManager.getInstance().getPoints();
            if (p >= 0)
                params.putDouble("value", p);
        }

        firebase.logEvent("premium_point_earned_changed", params);
    }

    public void logSystemEvent(String event) {

        if (!enabled)
            return;

        if (TextUtils.isEmpty(event))
            return;

        Bundle b = new Bundle();
        b.putString("name", event);
        firebase.logEvent("system_event", b);

    }

    public void logBillingEventInternal(String event, String from) {
        logBillingEvent(event, from);
    }

    /**
     * Mirrors addPremiumPoints for spending: the total is stored even while disabled, then
     * "<from>_p_session_commit" is sent, with "unknown" when from is null.
     */
    public void consumePremiumPoints(String from, double sp) {

        KeyValueStore store = logStore();
        int t = (int) (store.getInt("total_consumed_premium_pts", 0) + sp);
        store.putInt("total_consumed_premium_pts", t);
        if (!enabled)
            return;

        QcmMaker.getAnalytics().setUserProperty("total_consumed_premium_pts", t);
        Bundle params = new Bundle();
        params.putDouble("quantity", t);
        params.putDouble("change", sp);
        params.putDouble("value", sp);
        firebase.logEvent((from == null ? "unknown" : from) + "_p_session_commit", params);
    }

    public void logObdgShown(BaseOnboarding onboarding, int state) {
        logObdg(onboarding, state, 0);
    }

    public void logFreeAppBilling() {
        if (!isReady())
            return;
        Bundle params = new Bundle();
        // The name tells a free-app open from an opt-in, depending on QcmMaker.isFreeApp.
        params.putString("name", QcmMaker.isFreeApp() ? "open_free_app" : "opt_in_free_app");
        firebase.logEvent("billing_event", params);

    }

    public void logProjectEditorOpen(QPackage qPackage) {
        if (!isReady())
            return;
        Bundle params = new Bundle();
        if (qPackage != null)
            putPackageParams(params, qPackage);
        firebase.logEvent("open_project_editor", params);
    }

    /**
     * Abortion takes precedence over time-out, and time-out over completion, when the cause is
     * chosen.
     */
    public void logTestCompleted(String origin, TestManager manager) {

        if (!AnalyticsTracker.enabled)
            return;
        String cause = manager.isTestAborted() ? "canceled" : (manager.isTestTimeOut() ? "timeout" : "completed");
        logTestFinished(origin, cause, manager);
    }

    /**
     * Sets the current screen to "<name>_page" from the fragment's type: subscription pages use
     * their item's name, while products, premium info and ads settings use fixed names. Any other
     * fragment type sets nothing, and an exception while reading a name is printed and also sets
     * nothing.
     */
    public void logPageScreen(BillingProductActivity activity, Fragment pageFragment) {
        if (!isReady())
            return;
        String screen = null;
        try {
            if (pageFragment instanceof SubscriptionFragment) {
                screen = ((SubscriptionFragment) pageFragment).getItem().getName();
            } else if (pageFragment instanceof SubscriptionOptionsFragment) {
                screen = ((SubscriptionOptionsFragment) pageFragment).getItem().getName();
            } else if (pageFragment instanceof ProductsFragment) {
                screen = "feature_product";
            } else if (pageFragment instanceof PremiumInfoFragment) {
                screen = "free_product";
            } else if (pageFragment instanceof AdsSettingsFragment) {
                screen = "reward_product";
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (screen != null)
            firebase.setCurrentScreen(activity, screen + "_page", activity.getClass().getSimpleName());

    }

    public void logQaCleared() {
        if (!enabled) return;
        firebase.logEvent("q_a_cleared", null);
    }

    public void logFeatureInfo(SelectableItem item) {
        if (!isReady() || item == null)
            return;

        Bundle params = new Bundle();
        String name = item.getName();
        // The first "feature_" prefix is removed: "feature_export" gives
        // "view_info_feature_export", a name without it such as "pro" is kept as is, and a null
        // name gives "view_info_feature_null".
        params.putString("name", "view_info_feature_" + (name != null && name.startsWith("feature_") ? name.replaceFirst("feature_", "") : name));
        firebase.logEvent("billing_event", params);

    }

    public void logImportResult(ImportResult importResult, FileLoader.Failure loadResult) {
        if (importResult == null)
            return;

        // A null import result sends nothing; otherwise its list and source type pick the outcome
        // in logImportOutcome.
        logImportOutcome(importResult.qcmList, loadResult, importResult.sourceType);
    }

    public void logTestReset(String from, Test t) {
        if (!enabled) return;
        Bundle params = new Bundle();
        if (!StringUtils.isEmpty(from))
            params.putString("origin", from);
        // The test is not read; the cause is always "default".
        params.putString("cause", "default");
        firebase.logEvent("test_reset", params);
    }

    public void logBillingCompleted(String from, String name, int state) {
        if (!isReady())
            return;

        // First sends a billing_event named "proceed_billing_<state>" with the current activity as
        // origin, then the billing_completed event.
        logPremiumScreen("proceed_billing_" + state);
        Bundle params = new Bundle();
        params.putString("item_name", name);
        params.putString("content_type", from);
        params.putString("state", state + "");
        firebase.logEvent("billing_completed", params);
    }

    /**
     * A null or empty list gives "empty" with count 0; a load result that is not valid gives
     * "invalid"; anything else gives "success". Example: importer "csv" with 12 valid items sends
     * "import_q_a_csv_success" with question_count 12.
     */
    public void logImportOutcome(List qcms, FileLoader.Failure loadResult, String importer) {
        if (qcms == null || qcms.isEmpty())
            logImportQa(importer, "empty", 0);
        else if (loadResult != null && !loadResult.isValid())
            logImportQa(importer, "invalid", qcms.size());
        else
            logImportQa(importer, "success", qcms.size());
    }

    public void logTestStarted(String origin, Test t) {
        if (!AnalyticsTracker.enabled)
            return;
        Bundle params = new Bundle();
        if (!StringUtils.isEmpty(origin)) {
            params.putString("origin", origin);
        }
        putTestParams(params, t);
        firebase.logEvent("test_started", params);

        // The first play time is stored once. On that first play the origin falls back to the
        // test's reader name, and if one is found a system_event "first_play_on_<origin>" is sent.
        KeyValueStore store = logStore();
        if (!store.contains("first_play_time")) {
            store.putLong("first_play_time", System.currentTimeMillis());
            if (StringUtils.isEmpty(origin))
                origin = t.getStringExtra("quasatro_reader_name");
            if (!StringUtils.isEmpty(origin))
                logSystemEvent("first_play_on_" + origin);
        }
    }

    public void logOwnedFeatures(List items, List owneds) {
        if (!isReady())
            return;

        Bundle params = new Bundle();
        // Only the number of owned features is reported, e.g. three owned give
        // "view_owned_features_3".
        params.putString("name", "view_owned_features_" + (owneds != null ? owneds.size() : 0));
        firebase.logEvent("billing_event", params);
    }

    /**
     * Only the importer name reaches the event; the throwable is not sent.
     */
    public void logImportError(Throwable e, String importer) {
        logImportEvent(importer, "error");
    }

    public void logTrialContext(Context context) {
        logTrialStarted(context != null ? context.getClass().getSimpleName() : null);
    }

    public void logPlayModeSet(QPackage qPackage, String from, int state) {
        if (!enabled) return;

        if (qPackage == null)
            return;

        Bundle params = new Bundle();
        putPackageParams(params, qPackage);
        // Origin and state are both part of the event name, e.g. ("editor", 2) gives
        // "set_play_mod_editor_2".
        firebase.logEvent("set_play_mod_" + from + "_" + state, params);
    }

    public void logContributorsClick(String from, QPackage qPackage) {
        if (!enabled || qPackage == null)
            return;
        Bundle params = new Bundle();
        putPackageParams(params, qPackage);
        firebase.logEvent("contributors_click_" + from, params);
    }

    public void logNoContributorsClick(QPackage qPackage) {
        if (!enabled || qPackage == null)
            return;
        Bundle params = new Bundle();
        putPackageParams(params, qPackage);
        firebase.logEvent("no_contributors_click", params);
    }

    public void logPropertyClick(String from, String property) {
        if (!enabled)
            return;
        // The property's key is part of the event name, as for the shortcuts.
        firebase.logEvent("property_click_" + from + "_" + property, null);
    }

    public void logQaIgnoreInvalid() {
        logImportEvent("qxt", "ignore_invalid_qa");
    }

    /**
     * Logged as a system_warning with a fixed name.
     */
    public void logRkState() {
        logSystemWarningName("ts.rk_state_31");
    }

    /**
     * Stamps both the per-destination time and the overall time; communicationTimeFor and
     * communicationTime read them back, with -1 while absent. Nothing is stored while disabled.
     */
    public void logCommunication(String origin, String destination) {
        if (!AnalyticsTracker.enabled)
            return;

        FileStorageBase store = logStore();
        store.putLong("communication_time_" + destination, System.currentTimeMillis());
        store.putLong("communication_time", System.currentTimeMillis());

        final Bundle bundle = new Bundle();
        if (origin != null)
            bundle.putString("origin", origin);
        bundle.putString("method", destination);
        firebase.logEvent("communication", bundle);
    }

    public void logQaQxtExplain() {
        if (!enabled) return;
        firebase.logEvent("q_a_qxt_explain", null);
    }

    public void logTsunUp() {
        logSystemWarningName("tsun_up");
    }

    public void logCommunity(String dest) {
        if (!enabled) return;

        Bundle bundle = new Bundle();
        bundle.putString("origin", dest);
        firebase.logEvent("community", bundle);
    }

    public void logImportQa(String type, String outcome, int qaCount) {

        if (!enabled)
            return;

        Bundle params = new Bundle();

        // A negative count leaves question_count out; zero is still sent.
        if (qaCount >= 0)
            params.putInt("question_count", qaCount);
        firebase.logEvent("import_q_a_" + type + "_" + outcome, params);
    }

    public void logUnknownLanguage(String languageCode) {

        if (!enabled)
            return;
        // The language code is part of the event name.
        firebase.logEvent("ukwn_lang_" + languageCode, null);

    }

    public void logDeleteFileError(QPackage qPackage, Throwable e, Object from, String error) {
        if (!enabled || qPackage == null) return;

        final Bundle bundle = new Bundle();
        // A LifecycleOwner (an activity or fragment) is reported by simple class name, any other
        // origin by its text.
        if (from != null)
            bundle.putString("origin", from instanceof LifecycleOwner ? from.getClass().getSimpleName() + "" : from + "");
        if (error != null)
            bundle.putString("cause", error);
        if (qPackage.getUriString() != null) {
            final Uri uri = Uri.parse(qPackage.getUriString());
            // provider_uri is the URI's host, or the whole URI when it has none, as with file
            // URIs.
            bundle.putString("provider_uri", uri.getHost() != null ? uri.getHost() : uri.toString() + "");
        }

        firebase.logEvent("delete_file_error", bundle);

    }

    public void logQaQxtDoc(String action) {
        if (!enabled) return;
        firebase.logEvent("q_a_qxt_doc_" + action, null);
    }

    public void logConnectedEvent(String from, String name, int connected) {

        if (!enabled)
            return;

        // Negative codes are folded to their absolute value before naming the event and the
        // "on_<name>" user property.
        connected = Math.abs(connected);
        final Bundle bundle = new Bundle();
        bundle.putString("origin", from);
        // Connectivity is checked when the event is logged, and reported as "unknown" when
        // AnalyticsProvider has no context.
        bundle.putString("connected", AnalyticsProvider.getContext() != null ? NetworkUtils.isConnected(AnalyticsProvider.getContext()) + "" : "unknown");
        firebase.logEvent(name + "_" + connected, bundle);
        firebase.setUserProperty("on_" + name, "" + connected);
    }

    public void logDiskScan() {
        if (!enabled) return;
        firebase.logEvent("disk_scan_global", null);
    }

    public void logImportEvent(String importerName, String event) {

        if (!enabled) return;

        firebase.logEvent("import_q_a_" + importerName + "_" + event, null);

    }

    public void logUserRegistered(User user) {

        if (!enabled)
            return;

        firebase.logEvent("user_registered", null);
        // Registration also refreshes the user id and every user property.
        setUserProperties(user);

    }

    public void logOsObsolete(int api) {
        if (!enabled) return;
        firebase.logEvent("os_obsolete_" + Math.abs(api), null);
    }

    public void logImportSelected(String importer) {
        logImportEvent(importer, "selected");
    }

    public void setUserProperties(User user) {

        if (!enabled)
            return;

        if (user == null)
            return;

        // The user id falls back to "unknown"; email, photo, first name, bibliography and web site
        // are sent only as presence flags "true" or "false", while gender is sent as stored.
        firebase.setUserId(!StringUtils.isEmpty(user.getId()) ? user.getId() : "unknown");
        firebase.setUserProperty("gender", !StringUtils.isEmpty(user.getGender()) ? user.getGender() : "unknown");
        firebase.setUserProperty("email", StringUtils.isEmpty(user.getEmail()) ? "false" : "true");
        firebase.setUserProperty("hasPhoto", StringUtils.isEmpty(user.getPictureUri()) ? "false" : "true");
        firebase.setUserProperty("hasFirstName", StringUtils.isEmpty(user.getFirstName()) ? "false" : "true");
        firebase.setUserProperty("hasBibliography", StringUtils.isEmpty(user.getBibliography()) ? "false" : "true");
        firebase.setUserProperty("webSite", StringUtils.isEmpty(user.getWebSite()) ? "false" : "true");
        // The disposition comes from the preferences and defaults to 0.
        firebase.setUserProperty("qpm_disposition", "" + AnalyticsProvider.getPreferences().getInt("disposition", 0));
        firebase.setUserProperty("exposed", "" + user.isExposed());
        firebase.logEvent("user_state_changed", null);
        // Refreshes the counter properties too, so one call brings every user property up to date.
        updateQpProperties();
    }

    public void logLicence(Task.TaskResult result, String origin) {
        // Requires both the flag and a ready instance.
        if (!enabled || !isReady()) return;
        Bundle params = new Bundle();
        if (result != null) {
            // A result also sends a system_event "register_licence_<state>", and its value is cast
            // to Subscription; its duration is sent in days as "quantity".
            logSystemEvent("register_licence_" + result.getState());
            params.putString("state", result.getState() + "");
            Subscription obj = ((Subscription) result.getValue());
            if (obj != null) {
                long days = obj.getDuration(TimeUnit.DAYS);
                params.putLong("quantity", days);
            }

        }
        if (!StringUtils.isEmpty(origin))
            params.putString("origin", origin);
        firebase.logEvent("register_licence", params);
    }

    public void logEditPropShortcut() {
        if (!enabled) return;
        firebase.logEvent("edit_prop_shortcut", null);
    }

    public void logPackageAction(QPackage qPackage, String action, String from) {

        if (!isReady() || qPackage == null)
            return;

        // The provider_uri follows the same host-or-whole-URI rule as logDeleteFileError.
        Uri uri = Uri.parse(qPackage.getUriString());
        Bundle params = new Bundle();
        putPackageParams(params, qPackage);
        if (!StringUtils.isEmpty(from))
            params.putString("origin", from);
        if (!StringUtils.isEmpty(action))
            params.putString("name", action);
        params.putString("provider_uri", uri.getHost() != null ? uri.getHost() : uri.toString() + "");
        firebase.logEvent("qpackage_action", params);
    }

    public void logNoSdcard() {
        if (!enabled) return;
        firebase.logEvent("no_sdcard_for_demo", null);
    }

    public void logEditSupports(String supports) {
        if (!enabled) return;

        Bundle params = new Bundle();
        if (!StringUtils.isEmpty(supports))
            params.putString("supports", supports);
        firebase.logEvent("edit_qp_supports", params);
    }

    public void logWorkspaceMode(QcmMaker.WorkspaceMode workspaceMode) {

        if (!isReady())
            return;

        Bundle params = new Bundle();
        // A null mode sends the event without a name.
        if (workspaceMode != null)
            params.putString("name", workspaceMode.toString());
        firebase.logEvent("workspace_mode_changed", params);

    }

    public void logQnaAdded(final QPackage qPackage, final int qnaAddedCount, final Integer extraQna) {


        if (!isReady() || qPackage == null)
            return;

        Bundle addedParams = new Bundle();
        // Only a positive count sends the added event and updates the counter; "cost" is added
        // only when an extra value is given.
        if (qnaAddedCount > 0) {
            addedParams.putInt("quantity", qnaAddedCount);
            if (extraQna != null)
                addedParams.putDouble("cost", extraQna);
            firebase.logEvent("editor_q_and_a_added", addedParams);

            FileStorageBase store = logStore();
            // The new total is computed from the stored value and written on a worker thread,
            // one update at a time, so concurrent additions are all counted.
            new Thread(() -> {
                synchronized (AnalyticsTracker.this) {
                    int qnaTotalAdded = store.getInt("qna_added_count", 0) + qnaAddedCount;
                    setUserProperty("qna_added_count", qnaTotalAdded);
                    recordQnaAdded(store, qnaAddedCount, qnaTotalAdded, qPackage);
                }
            }).start();
        }

        // leave_editor is sent whenever the tracker is ready and the package is non-null, even
        // when nothing was added.
        Bundle leaveParams = new Bundle();
        putPackageParams(leaveParams, qPackage);
        firebase.logEvent("leave_editor", leaveParams);

    }

    public void logSystemChange(QSystem system, int changeAction, String id) {

        if (!enabled) return;

        try {

            Bundle params = new Bundle();
            // Only actions 1, 3 and 4 are handled. The branches are tried in order: package
            // repository (4 gives "qpm_install", 1 or 3 give "qpm_update"); file repository with
            // action 4 for an id it does not already contain; project repository; and last any
            // other action 1, which records a build.
            if (changeAction == 1 || changeAction == 4 || changeAction == 3) {

                // The package is read from the changed system by id, and its parameters go with
                // whichever event is chosen.
                QcmFile qPackage = system.read(id);
                putPackageParams(params, qPackage);
                String event = null;
                if (system == AnalyticsProvider.getPackageRepository().getSystem()) {
                    event = changeAction == 4 ? "qpm_install" : "qpm_update";
                } else if (system == AnalyticsProvider.getFileRepository().getSystem() && changeAction == 4 && !AnalyticsProvider.getFileRepository().contains(id)) {
                    event = "qcm_file_detected";
                } else if (system == AnalyticsProvider.getProjectRepository().getSystem()) {
                    if (changeAction == 4) {
                        event = "qproject_created";
                        final Uri uri = Uri.parse(id);
                        WorkspaceStorage storage = QcmMaker.getWorkspaceStorage();
                        // The working-directory target is added only on API level 29 (Q) and
                        // above; on older versions the creation event has no target.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            final String target = storage.isMainWorkingDirectory(uri) ? "main_working_directory" : (storage.isInsideWorkingDirectory(uri) ? "inside_working_directory" : "outside_working_directories");
                            params.putString("target", target);
                        }

                    } else if (changeAction == 3) {
                        KeyValueStore store = AnalyticsProvider.getStore("log_qproject_question_edition_count");
                        KeyValueStore logStore = AnalyticsProvider.getStore("log");
                        int qCount = qPackage.getSummary().getConfig().getTotalQuestionCount();
                        store.putInt(qPackage.getSummary().getTitle(), qCount);
                        int maxQcount = logStore.getInt("log_max_qproject_question_edition_count", 0);
                        // The maximum only grows: the package that raises it is remembered by id
                        // and the user property is refreshed, reading back the value just stored.
                        // Example: stored max 20 and an edit to 25 questions stores 25.
                        if (qCount > maxQcount) {
                            logStore.putInt("log_max_qproject_question_edition_count", qCount);
                            logStore.putString("log_qp_id_with_maxqproject_question_edition_count", qPackage.getSummary().getId());
                            setQpProperty("qp_max_qna_count", maxQnaCount() + "");
                        }
                    }

                } else if (changeAction == 1) {
                    // The built package's question count is stored under its title, which
                    // totalBuildQaCount sums; its size is converted to Kb by DocumentUriUtils for
                    // content_length.
                    KeyValueStore store = AnalyticsProvider.getStore("log_build_qa_count");
                    int qCount = qPackage.getSummary().getConfig().getTotalQuestionCount();
                    store.putInt(qPackage.getSummary().getTitle(), qCount);
                    event = "qcm_file_built";
                    params.putDouble("content_length", DocumentUriUtils.convertSize("Kb", qPackage.length(), 2).getValue());
                }

                // Combinations matching no branch, such as a file repository action 3, leave the
                // event null and send nothing.
                if (!StringUtils.isEmpty(event))
                    firebase.logEvent(event, params);
            }

        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }

    public void logScreen(Activity activity, String screen) {

        if (!enabled) {
            return;
        }
        setCurrentScreen(activity, screen, null);
    }

    public void logTrialStarted(String from) {
        // With a trial receipt, item_name encodes its period, e.g. 30 days gives "P30D". A
        // system_event "trial_started" is sent as well.
        if (isReady()) {
            Bundle param2 = new Bundle();
            if (!StringUtils.isEmpty(from))
                param2.putString("origin", from);
            if (TrialManager.isInitialized()) {
                Receipt receipt = TrialManager.getInstance().getReceipt();
                if (receipt != null)
                    param2.putString("item_name", "P" + receipt.getPeriodDays() + "D");
            }
            firebase.logEvent("trial_started", param2);
            logSystemEvent("trial_started");
        }
    }

    public void logEmailUsImprove(String supports, Integer state) {
        // The supports text is passed as the origin with no supports part, so the event name ends
        // with the absolute state alone, e.g. state 2 gives "email_us_for_improve_2".
        logEmailUsInternal(supports, null, state);
    }

    public void logQpImport(String on, QPackage qp, boolean rename) {
        if (!enabled) {
            return;
        }

        Bundle params = new Bundle();
        putPackageParams(params, qp);
        params.putBoolean("was_renamed", rename);
        params.putString("origin", on);
        firebase.logEvent("editor_qp_import", params);
    }

    public void setCurrentScreen(Activity activity, String screen, String caller) {
        if (!enabled) {
            return;
        }
        // A null activity is skipped instead of passed to Firebase.
        if (activity != null)
            firebase.setCurrentScreen(activity, screen, caller);
    }

    public void logEmailUsInternal(String from, String supports, Integer state) {
        if (!enabled) return;

        Bundle params = new Bundle();
        params.putString("origin", from);
        // Supports and state are joined with no separator: ("pdf", -1) gives
        // "email_us_for_improve_pdf1".
        firebase.logEvent("email_us_for_improve_" + (StringUtils.isEmpty(supports) ? "" : supports) + Math.abs(state), params);
    }

    public void logContentFiltered(PageView qcmPageView, Subject subject, PreviewOptions.SubjectFilter contentCounter) {
        if (!enabled)
            return;
        if (qcmPageView == null || subject == null || contentCounter == null)
            return;

        Bundle bundle = new Bundle();
        bundle.putString("page_title", qcmPageView.getClass().getSimpleName());
        putItemParams(bundle, subject);
        // content_length is the filter's count for this subject.
        bundle.putInt("content_length", contentCounter.countOf(subject));
        firebase.logEvent("page_content_filtered", bundle);
    }

    public void logExerciseSpeaking() {
        if (!enabled) {
            return;
        }
        firebase.logEvent("exercise_speaking", null);
    }

    public void logQpSaveCopy(String from, QPackage qPackage, String type) {
        if (!enabled)
            return;

        Bundle params = new Bundle();
        // A null package adds no package parameters, since putPackageParams skips it.
        putPackageParams(params, qPackage);
        params.putString("origin", from);
        firebase.logEvent("qpackage_save_copy", params);
    }

    /**
     * Not gated by the enabled flag; an empty id sends nothing, and the id is mirrored into the
     * local user properties.
     */
    public void setUserId(String userId) {
        if (StringUtils.isEmpty(userId))
            return;

        firebase.setUserId(userId);
        userProperties().putString("userId", userId);
    }

    public void logExerciserLeave(TestScreen tspAdapter) {
        if (!isReady())
            return;
        TestManager manager = tspAdapter != null ? tspAdapter.getTestManager() : null;
        // Without a test manager the event is sent at once with no parameters; otherwise the test
        // data is gathered off the calling thread.
        if (manager == null) {
            firebase.logEvent("leave_exerciser", null);
        } else {
            new Thread(() -> logTestLeave(manager)).start();
        }
    }

    public void logWebPreview(QPackage qPackage) {

        if (!enabled) {
            return;
        }
        if (qPackage == null) {
            return;
        }
        try {
            Bundle bundle = new Bundle();
            putPackageParams(bundle, qPackage);
            firebase.logEvent("download_web_preview", bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Not gated by the enabled flag. Firebase gets the value as text, null becoming an empty
     * string (42 becomes "42"), while the local mirror keeps the value itself.
     */
    public void setUserProperty(String key, Object value) {
        firebase.setUserProperty(key, (value != null ? value : "") + "");
        userProperties().put(key, value != null ? value : "");
    }

    public void logFeatureNfd(String feature, QPackage qPackage, QcmMaker.AccessMode origin) {
        if (!enabled)
            return;

        if (qPackage == null)
            return;

        Bundle params = new Bundle();
        putPackageParams(params, qPackage);
        if (origin != null)
            params.putString("origin", origin.name().toLowerCase());
        firebase.logEvent("feature_nfd_" + feature, params);
    }

    public void logInstallState(String event, boolean installed) {
        // The system_event is sent only while enabled, but the separate "<event>_installed" event
        // on install is not checked against the flag.
        event = event + "_" + (installed ? "installed" : "uninstalled");
        logSystemEvent(event);
        if (installed)
            firebase.logEvent(event, null);
    }

    public void setQpProperty(String key, String value) {
        // An empty key sends nothing; the value is mirrored locally like setUserProperty.
        if (StringUtils.isEmpty(key))
            return;
        firebase.setUserProperty(key, value);
        userProperties().putString(key, value);
    }

    public void logConnected(String from, String name, int connected) {

        if (!enabled)
            return;

        // Same behaviour as logConnectedEvent.
        connected = Math.abs(connected);
        final Bundle bundle = new Bundle();
        bundle.putString("origin", from);
        bundle.putString("connected", AnalyticsProvider.getContext() != null ? NetworkUtils.isConnected(AnalyticsProvider.getContext()) + "" : "unknown");
        firebase.logEvent(name + "_" + connected, bundle);
        firebase.setUserProperty("on_" + name, "" + connected);
    }

    public void logQuizPreview(QPackage pkg) {
        if (!isReady())
            return;

        Bundle bundle = new Bundle();
        if (pkg != null)
            putPackageParams(bundle, pkg);

        firebase.logEvent("open_quiz_preview", bundle);

    }

    /**
     * Not gated by the enabled flag; recomputes all six counters from their stores each time, so
     * its cost grows with the number of stored packages.
     */
    public void updateQpProperties() {

        firebase.setUserProperty("qp_played_count", quizPlayCount() + "");
        firebase.setUserProperty("qp_play_session_count", quizPlaySessionCount() + "");
        firebase.setUserProperty("qp_play_build_count", totalBuildQaCount() + "");
        firebase.setUserProperty("qp_created_count", qpEditionCount() + "");
        firebase.setUserProperty("qp_qna_edit_count", totalQnaEditionCount() + "");
        firebase.setUserProperty("qp_max_qna_count", maxQnaCount() + "");

    }

    public void logShown(String from, String name) {
        if (!enabled)
            return;
        final Bundle bundle = new Bundle();
        bundle.putString("origin", from);
        firebase.logEvent("shown_" + name, bundle);
    }

    public void logQuestionEdition(String from, QPackage qp) {
        if (!enabled)
            return;
        // The package must be non-null; a null summary yields an item with default values.
        QSummary summary = qp.getSummary();

        Bundle bundle = new Bundle();
        putItemParams(bundle, summary);
        bundle.putString("origin", from);
        firebase.logEvent("qproject_question_edition", bundle);
    }

    public void logInterpreterState(int state) {
        if (!enabled)
            return;
        Bundle bundle = new Bundle();
        bundle.putFloat("version", 7.2f);
        String ev;
        // State 2 gives "interpreter_obsolete", any other state "interpreter_unsafe", both with
        // the same fixed version number.
        if (state == 2)
            ev = "interpreter_obsolete";
        else
            ev = "interpreter_unsafe";
        firebase.logEvent(ev, bundle);

    }

    public void logEvent(String event) {
        // Stamped before any check, so getLastEventTime moves even when logging is disabled or the
        // event name is empty.
        lastEventTime = System.currentTimeMillis();
        if (!enabled) {
            return;
        }

        if (TextUtils.isEmpty(event)) {
            return;
        }

        firebase.logEvent(event, null);
    }

    public void logKnowledgeLevelEdited(String from, KnowledgeLevel kl) {
        if (!enabled)
            return;

        if (kl == null)
            return;

        Bundle bundle = new Bundle();
        putItemParams(bundle, kl);
        bundle.putString("origin", from);
        firebase.logEvent("knowledge_level_edited", bundle);
    }

    public void logLicenceDefault(Task.TaskResult result) {
        logLicenceForActivity(result, QcmMaker.getInstance().getCurrentActivity());
    }

    public long firstOptInTime() {
        FileStorageBase store = logStore();
        return store.getLong("first_time_opt_in_ads_based_plan", -1L);
    }

    public void logKnowledgeLevelSelected(String from, KnowledgeLevel kl) {
        if (!enabled)
            return;

        if (kl == null)
            return;

        Bundle bundle = new Bundle();
        putItemParams(bundle, kl);
        bundle.putString("origin", from);
        firebase.logEvent("knowledge_level_selected", bundle);

        // Same one-second rule as logSubjectSelected: a level updated within the last second also
        // gets knowledge_level_edited.
        long udpate = kl.getUpdatedAtTimeStamp();
        if (System.currentTimeMillis() - udpate <= 1000)
            logKnowledgeLevelEdited(from, kl);
    }

    public void logLicenceForActivity(Task.TaskResult result, Activity activity) {
        logLicence(result, activity != null ? activity.getClass().getSimpleName() : null);
    }

    public void logLanguage(Locale locale) {
        String language = locale.getLanguage();
        // Only the language code is kept: a French locale gives the settings name "language=fr".
        logSettingsLanguage("language=" + language);
    }

    public void logInterpreterForObject(Object from) {
        // Objects other than LifecycleOwner or Fragment are reported by toString, and those two types by
        // simple class name. null stays null.
        if (from != null && !(from instanceof LifecycleOwner || from instanceof Fragment)) {
            from = from.toString();
        } else {
            from = from != null ? from.getClass().getSimpleName() : null;
        }

        // The cast holds because both branches leave a String or null.
        logInterpreterUpdate((String) from);
    }

    public long communicationTime() {
        FileStorageBase store = logStore();
        return store.getLong("communication_time", -1);
    }

    public void logManageShortcut() {
        if (!enabled) return;
        firebase.logEvent("manage_prop_shortcut", null);
    }

    public void logContentProviderView(Uri uri) {
        if (!enabled) return;
        if (uri == null) return;
        final Bundle bundle = new Bundle();
        // Only the host is sent, or the whole URI when it has no host.
        bundle.putString("provider_uri", uri.getHost() != null ? uri.getHost() : uri.toString() + "");
        firebase.logEvent("request_content_provider_view", bundle);
    }

    public long communicationTimeFor(String method) {
        FileStorageBase store = logStore();
        return store.getLong("communication_time_" + method, -1);
    }

    public void logMigrationCanceled() {
        if (!enabled)
            return;
        firebase.logEvent("migration_canceled", null);
    }

    public void logWebLinkView(Uri uri) {
        if (!enabled) return;
        if (uri == null) return;
        final Bundle bundle = new Bundle();
        bundle.putString("provider_uri", uri.getHost() != null ? uri.getHost() : uri.toString() + "");

        // Host, scheme and authority are added only when present, so a hostless URI gets just
        // provider_uri and, if present, its scheme.
        if (!StringUtils.isEmpty(uri.getHost())) {
            bundle.putString("host", uri.getHost());
        }
        if (!StringUtils.isEmpty(uri.getScheme())) {
            bundle.putString("scheme", uri.getScheme() + "");
        }
        if (!StringUtils.isEmpty(uri.getAuthority())) {
            bundle.putString("authority", uri.getAuthority() + "");
        }
        firebase.logEvent("request_web_link_view", bundle);
    }

    /**
     * Shared store for the tracker's counters and timestamps: reader use counts, first play and
     * first opt-in times, communication times, premium point totals, the question maximum and the
     * added-question total.
     */
    public FileStorageBase logStore() {
        return AnalyticsProvider.getStore("log");
    }

    public void logMigrationCompleted() {
        if (!enabled)
            return;
        firebase.logEvent("migration_completed", null);
    }

    public void logQpShare(String from, QPackage qPackage) {
        if (!enabled) return;
        if (qPackage == null)
            return;
        Bundle bundle = new Bundle();
        putPackageParams(bundle, qPackage);
        // The category comes from packageType, so a project package shares as "qp_project" and
        // another QcmFile as "qcm_file".
        bundle.putString("item_category", packageType(qPackage));
        bundle.putString("origin", from);
        firebase.logEvent("qpackage_share", bundle);
    }

    public int maxQnaCount() {
        return AnalyticsProvider.getStore("log").getInt("log_max_qproject_question_edition_count", 0);
    }

    public void logMigrationError(List errQs) {
        if (!enabled)
            return;
        Bundle bundle = new Bundle();
        // A null list reports 0 questions.
        bundle.putInt("question_count", errQs != null ? errQs.size() : 0);
        firebase.logEvent("migration_error", bundle);

    }

    public void logQpShareFailed(String item) {
        if (!enabled) return;
        Bundle bundle = new Bundle();
        bundle.putString("origin", item);
        firebase.logEvent("failed_qpackage_share", bundle);
    }

    public int qnaAddedCount() {
        FileStorageBase store = logStore();
        // The total written by the worker thread in logQnaAdded; 0 before the first addition.
        return store.getInt("qna_added_count", 0);
    }

    public void logMigrationErrAbandoned() {
        if (!enabled)
            return;
        firebase.logEvent("migration_err_abandoned", null);
    }

    public void logTestCorrection(String from, TestManager manager) {
        if (!enabled) return;

        // Defaults to 0 when any step of the chain to the correction mode throws, so the event is
        // still sent as "test_correction_0".
        int correctionMode = 0;
        try {
            correctionMode = manager.getCurrentTest().getQuestionnaire()
                    .getSummary().getConfig().getShowCorrectionMode();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Bundle bundle = new Bundle();
        bundle.putString("origin", from);
        putManagerParams(bundle, manager);
        firebase.logEvent("test_correction_" + correctionMode, bundle);
    }

    /**
     * Sums the play counts of every quiz. Example: quiz A played 3 times and B once gives 4, while
     * quizPlayCount gives 2.
     */
    public int quizPlaySessionCount() {
        try {
            FileStorageBase store = AnalyticsProvider.getStore("log_quiz_play_count");
            Map<String, Object> values = store.getAll();
            int result = 0;
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                result += IconUtils.toInt(entry.getValue());
            }
            return result;
        } catch (Exception ex) {
            return 0;
        }
    }

    public void logMigrationErrNoChoice() {
        if (!enabled)
            return;

        firebase.logEvent("migration_error_no_choice", null);
    }

    public void logReviewTestChoice(String from, TestManager manager) {
        if (!enabled) return;
        Bundle bundle = new Bundle();
        bundle.putString("origin", from);
        putManagerParams(bundle, manager);
        firebase.logEvent("review_test_choice", bundle);

    }

    /**
     * Earned points minus the point manager's current points, clamped at zero; when nothing was
     * earned the manager is not consulted. Example: 50 earned and 20 held gives 30; 10 earned and
     * 20 held gives 0.
     */
    public double premiumPointsBalance() {
        int e = earnedPremiumPoints();
        double p = 0;
        if (e > 0) {
            p = e - PremiumPointManager.getInstance().getPoints();
        }

        return p > 0 ? p : 0;
    }

    public void logMigrationErrRetry() {
        if (!enabled)
            return;
        firebase.logEvent("migration_err_retry", null);
    }

    public void logWebLinkCrop(String from) {
        if (!enabled)
            return;
        final Bundle bundle = new Bundle();
        if (from != null) {
            bundle.putString("origin", from);
        }
        firebase.logEvent("request_web_link_crop", bundle);
    }

    public int earnedPremiumPoints() {
        FileStorageBase store = logStore();
        return store.getInt("total_earned_premium_pts", 0);
    }

    public void logMigrationFailed(Throwable e) {
        if (!enabled)
            return;
        firebase.logEvent("migration_failed", null);
    }

    public void logSafEventName(String event) {
        logSafEvent(event, null);
    }

    // Names the settings screens call (screens helper).

    /** The app's language changed: logged as logLanguage does. */
    public void setLocale(Locale locale) {
        logLanguage(locale);
    }

    /** A settings_changed event named "key=value", with the page it was changed on as origin. */
    public void logPreferenceChange(String key, Object value, String from) {
        // The value is turned into text by concatenation, so a null value gives "key=null".
        logSettingsChanged(key + "=" + value, from);
    }

    /** The event with its one parameter as "origin". */
    public void logEventWithParam(String event, String param) {
        // The parameter is sent under "origin" even when it is null; only the event name is
        // required.
        if (!enabled || TextUtils.isEmpty(event))
            return;
        Bundle params = new Bundle();
        params.putString("origin", param);
        firebase.logEvent(event, params);
    }

    /** The event with the screen it happened on (the context's class name) as "origin" (WelcomeActivity). */
    public void logContextEvent(String event, Object context) {
        logEventWithParam(event, context != null ? context.getClass().getSimpleName() : null);
    }

    /** = logContextEvent (the name PremiumDialogs uses). */
    public void logActivityEvent(String event, Object activity) {
        logContextEvent(event, activity);
    }

    /** The user asked to restore the purchases, from the given screen. */
    public void logRestore(Object activity) {
        logContextEvent("restore_purchases", activity);
    }

    /** Premium points were awarded (a watched ad), on the given screen. */
    public void logPointsAwarded(int points, Object activity) {
        if (!enabled)
            return;
        Bundle params = new Bundle();
        params.putInt("value", points);
        // The origin is the activity's simple class name, or no origin when it is null.
        params.putString("origin", activity != null ? activity.getClass().getSimpleName() : null);
        firebase.logEvent("premium_points_awarded", params);
    }

    /** A feature usage, by key (the premium sessions' usage keys). */
    public void logUsage(String usage) {
        logEventWithParam("feature_usage", usage);
    }

    /** The plan selection offered: how many plans were listed and how many of them are owned. */
    public void logFeatures(java.util.Collection listed, java.util.Collection owned) {
        if (!enabled)
            return;
        Bundle params = new Bundle();
        params.putInt("listed", listed != null ? listed.size() : 0);
        params.putInt("owned", owned != null ? owned.size() : 0);
        firebase.logEvent("plan_selection_shown", params);
    }

    /** An error with no exception (BillingProductActivity). */
    public void logError(String name) {
        logSystemError(name, null);
    }

    /** The page (fragment) shown on a screen. */
    public void trackFragment(Object activity, Object fragment) {
        if (fragment != null)
            logContextEvent("page_" + fragment.getClass().getSimpleName(), activity);
    }

    /** The ads plan was switched on (true) or off. */
    public void trackAdsSwitch(boolean applied) {
        // The choice is sent as the text "true" or "false".
        logEventWithParam("ads_plan_switch", String.valueOf(applied));
    }

    /** A purchase flow ended (PurchaseActivity): the sku, its type and the flow's state code. */
    public void logPurchaseCompleted(String skuType, String sku, int code) {
        if (!enabled)
            return;
        Bundle params = new Bundle();
        params.putString("item_name", sku);
        params.putString("item_category", skuType);
        params.putInt("code", code);
        firebase.logEvent("purchase_completed", params);
    }

    /** A product's details were shown (ProductsFragment). */
    public void logProductView(app.items.SelectableItem item) {
        if (!enabled || item == null)
            return;
        Bundle params = new Bundle();
        params.putString("item_name", item.getSku());
        firebase.logEvent("view_item", params);
    }

    // Names the home lists call (home helper).

    /** The user asked for a scan of every storage folder (the QCM file page's refresh). */
    public void logManualScan() {
        if (!enabled)
            return;
        firebase.logEvent("manual_scan", null);
    }


    /** The premium points the user has earned, in total (kept even while disabled). */
    public int getEarnings() {
        // Reads the same total that addPremiumPoints writes and earnedPremiumPoints returns.
        return logStore().getInt("total_earned_premium_pts", 0);
    }

    /** The premium points the user has spent, in total. */
    public int getCost() {
        // Reads the total that consumePremiumPoints writes.
        return logStore().getInt("total_consumed_premium_pts", 0);
    }

    /** An answer to a feedback prompt (the prompt's name and the answer's code). */
    public void logFeedback(String name, int result) {
        if (!enabled)
            return;
        Bundle params = new Bundle();
        params.putString("name", name);
        params.putInt("result", result);
        firebase.logEvent("feedback", params);
    }

    /** A rating suggestion shown, with its message. */
    public void logRateSuggestion(String message) {
        if (!enabled)
            return;
        Bundle params = new Bundle();
        params.putString("message", message);
        firebase.logEvent("rate_suggestion", params);
    }

    /** A package imported into the projects (under the target name; renamed when no cache key was kept). */
    public void logImport(String targetName, QPackage qPackage, boolean renamed) {
        logQpImport(targetName, qPackage, renamed);
    }

    /** An action on a package, with where it came from. */
    public void logEvent(QPackage qPackage, String event, String from) {
        logPackageAction(qPackage, event, from);
    }

    // Names the dialogs call (LocationPickerDialog, WorkspaceMenuBottomSheetDialog).
    public void logAction(String event) {
        // Each of these names sends the event with no parameters and updates the last event time,
        // as logEvent does.
        logEvent(event);
    }

    public void trackAction(String event) {
        logEvent(event);
    }

    public void track(String event) {
        logEvent(event);
    }

    /** When logEvent was last called in this process (0: never); the monetization screens' 3-minute guard. */
    private long lastEventTime;

    public long getLastEventTime() {
        return lastEventTime;
    }

    /** How many times the app was launched. */
    public int getLaunchCount() {
        // Both this and getSessionCount return the launch count from AnalyticsProvider.
        return app.core.AnalyticsProvider.getLaunchCount();
    }

    /** The app's sessions: one per launch. */
    public int getSessionCount() {
        return app.core.AnalyticsProvider.getLaunchCount();
    }

    /** Sends the debounced screen and disposition events now instead of after their delay. */
    public void sendPending() {
        Runnable screen = screenRunnable, disposition = dispositionRunnable;
        // The fields are cleared before the runnables run, so a runnable that schedules again is
        // not removed by this call. They run on the calling thread, screen first, and neither
        // re-checks the enabled flag.
        screenRunnable = dispositionRunnable = null;
        for (Runnable r : new Runnable[]{screen, disposition}) {
            if (r != null) {
                handler.removeCallbacks(r);
                r.run();
            }
        }
    }

    public void trackEvent(String event, String origin) {
        logEventWithParam(event, origin);
    }

    /** The activation code shop was opened from the code input page. */
    public void logCodeStoreOpened() {
        logEvent("activation_code_store_opened");
    }

    // KnowledgeLevelDialog2: the launch's session id and a new item id.
    public String getSessionId() {
        // Both delegate to AnalyticsProvider's session tracker.
        return app.core.AnalyticsProvider.getSessionTracker().getSessionId();
    }

    public String nextId() {
        return app.core.AnalyticsProvider.getSessionTracker().nextId();
    }

    // Names ProjectViewerActivity, SupportsCallback and the import listeners call.
    public void logSaveProgressing(String event) {
        logEvent(event);
    }

    public void logCompatibilityAction(String event) {
        logEvent(event);
    }

    public void logKnowledgeLevelChanged(String from, KnowledgeLevel kl) {
        logKnowledgeLevelSelected(from, kl);
    }

    public void logEditorModeChanged(QPackage qPackage, String from, int mode) {
        logPlayModeSet(qPackage, from, mode);
    }

    public void logImportQuestions(String from) {
        logQaImportShown(from);
    }

    public void logRemoveAllQuestions() {
        logQaCleared();
    }

    public void logSubjectChanged(String from, Subject subject) {
        logSubjectSelected(from, subject);
    }

    public void logRemoteIconEdit(String from) {
        logEventWithParam("remote_icon_edit", from);
    }

    public void logEditQuestions(String from, QPackage qPackage) {
        logQuestionEdition(from, qPackage);
    }

    public void logShareFailed(String from) {
        logQpShareFailed(from);
    }

    public void logShareSucceeded(String from, QPackage qPackage) {
        logQpShare(from, qPackage);
    }

    public void logLanguageSelection(String languageCode) {
        logUnknownLanguage(languageCode);
    }

    public void logPropertyClicked(String from, String property) {
        logPropertyClick(from, property);
    }

    public void setSupports(String supports) {
        logEditSupports(supports);
    }

    public void recordImport(ImportResult result, FileLoader.Failure failure) {
        logImportResult(result, failure);
    }

    public void logImport(ImportResult result, FileLoader.Failure failure) {
        logImportResult(result, failure);
    }

    public void logError(String name, Throwable cause) {
        logSystemError(name, cause);
    }


    /** The app's tracker. */
    public static AnalyticsTracker from(android.app.Activity activity) {
        // Uses the activity's application context, as getInstance stores the first context it
        // receives.
        return getInstance(activity.getApplicationContext());
    }

    /** Logs the onboarding's end state ("obdg_<group>_<name>"). */
    public void trackOnboardingFinished(BaseOnboarding onboarding, int state) {
        logObdgDefault(onboarding, state);
    }
}
