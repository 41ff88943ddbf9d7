package app.premium;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.dialog.DialogFactory;

import app.promise.CompletionCallback;
import app.promise.Task;

import com.android.qmaker.core.app.editor.EditorLauncher;
import com.android.qmaker.core.uis.views.ToastView;
import com.android.qmaker.creator.activities.EditorActivity;
import com.solrozo.qcm.activities.ProjectViewerActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.monetizations.core.BillingManager;
import com.solrozo.qcm.monetizations.core.AdManager;
import com.solrozo.qcm.monetizations.core.PremiumPointManager;
import com.solrozo.qcm.monetizations.core.LicenceManager;
import com.solrozo.qcm.monetizations.core.Subscription;
import com.solrozo.qcm.monetizations.core.Receipt;
import com.solrozo.qcm.monetizations.core.TrialManager;
import app.billing.dialogs.PremiumDialogs;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.Pair;

import app.dialog.LoadingDialog;
import app.dialogs.MessageDialog;

import events.PackageEvents;

import formatting.CostFormatter;

import events.ActivityWatcher;
import app.events.EventArgs;
import app.events.Analytics;
import framework.LifecycleHelper;

import functions.SortOrder;

import utils.IconUtils;
import utils.StringUtils;

import app.core.AnalyticsProvider;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import loader.PackageLoader;

import org.json.JSONException;
import org.json.JSONObject;


import resources.Drawables;
import resources.Strings;


import json.JsonMapper;

import storage.Preferences;

import async.Deferred;
import toolkit.DistributionInfo;
import app.cache.DateFormatter;
import app.cache.TaskPromise;
import app.cache.ImmediatePromise;
import toolkit.Value;
import app.cache.NullableParcelable;

/**
 * PremiumOrchestrator
 * <p>
 * Central component responsible for handling premium functionality across the app.
 * <p>
 * It acts as an intermediary unit that:
 * <ul>
 *     <li>Groups and manages premium sessions per activity.</li>
 *     <li>Tracks user changes during the session.</li>
 *     <li>Commits sessions by consuming premium points.</li>
 * </ul>
 */
public class PremiumOrchestrator implements EditorLauncher.Interceptor, Analytics.EventListener {
    /**
     * Set once by initialize(). getInstance() throws until then, and initialize() throws on any
     * later call.
     */
    static PremiumOrchestrator instance;
    public static String PREFS_NAME = "pm_axs_orchestrator";
    Preferences prefs;
    /**
     * Keyed by Activity with ActivitySession values. The LinkedHashMap keeps attach order, so
     * withSession and findSession return the earliest attached match.
     * ActivitySession.attachActivityWithCallback and detach also write to this map directly.
     */
    HashMap sessions = new LinkedHashMap<>();
    Application application;
    /**
     * Set from QcmMaker.isGated() during setup and whenever a session is dismissed through
     * createDismissRunnable. Cleared when the trial ends and recomputed on the first subscription
     * change. ActivitySession.isAttached reads it.
     */
    boolean premium = false;
    /**
     * Concurrent queues because a listener may remove itself while being notified, as
     * withSession's one-shot listener does. Their weakly consistent iterators don't throw
     * ConcurrentModificationException.
     */
    ConcurrentLinkedQueue<SessionListener> sessionListeners = new ConcurrentLinkedQueue<>();
    ConcurrentLinkedQueue<FeatureListener> featureListeners = new ConcurrentLinkedQueue<>();
    FeatureRegistry features;

    private BillingManager.PurchaseEventListener stateListener;

    /**
     * The thread writing a pending session to preferences. commitPendingSession joins it before
     * clearing, so a late write cannot bring back a session that was just cleared. saveSession
     * resets it to null when done.
     */
    Thread commitThread;

    public static PremiumOrchestrator getInstance() {
        if (instance == null) {
            throw new IllegalStateException("The component is not yet initialized, please use ProUpgradeInviteManager.initialize(...) first in order to initialize the component before gating an instance.");
        }
        return instance;
    }

    /**
     * Must run exactly once. The ready hook is registered only after the instance field is set, so
     * its callbacks can use getInstance().
     */
    public static PremiumOrchestrator initialize(Application application) {
        if (instance == null) {
            instance = new PremiumOrchestrator(application);
            instance.registerListeners();
        } else {
            throw new IllegalStateException("The component is already initialized, please use ProUpgradeInviteManager.getInstance() to get the initialized instance");
        }
        return instance;
    }

    private PremiumOrchestrator(Application application) {
        this.application = application;
        features = new FeatureRegistry(application);
    }


    private void registerListeners() {
        // The monetization hooks wait for the QcmMaker ready task instead of running in the
        // constructor.
        QcmMaker.getInstance().getReadyTask().whenDone(e -> onGatingReady((Task.TaskResult) e));
    }

    /**
     * Initializes the watchers and the monetization hooks once the billing, subscription and trial components are ready.
     *
     * @param eventCallback The result of the ready task.
     */
    private void onGatingReady(Task.TaskResult eventCallback) {
        // When any of the three managers is not ready at this point, this call sets up no watcher,
        // interceptor or listener.
        if (BillingManager.isReady() && LicenceManager.isReady() && TrialManager.isReady()) {
            initializeWatchers(application);
        }
    }

    /**
     * Runs intercept again on the same request once the package metadata is loaded. If intercept
     * lets the launch through, it proceeds here; if it intercepts again, a toast is shown instead.
     */
    private void onRestoreResult(EditorLauncher.Request packageEntry, QPackage premiumXAxsQcm) {
        boolean disabled = !intercept(packageEntry);

        if (disabled) {
            packageEntry.proceed();
        } else {
            ToastView.make(getHostActivity(), "Error while launching the restored qcm file metadata.", Toast.LENGTH_LONG).show();
        }
    }

    private void showMetadataError(Throwable throwable) {
        throwable.printStackTrace();
        DialogFactory.showError(getHostActivity(), "Error", "Error while modifying qcm file metadata.");
    }

    /**
     * Returns without proceeding when the activity is finishing, leaving the request as it is. The
     * loading dialog is dismissed in always(), whether the load succeeds or fails.
     */
    private void loadQcmMetadata(FragmentActivity activity, QcmFile qcmFile, EditorLauncher.Request packageEntry, Object eventCallback) {
        if (activity.isFinishing()) return;

        LoadingDialog progressDialog = LoadingDialog.create(activity, activity.getString(Strings.message_loading)).display();
        PackageLoader.getInstance().load(qcmFile)
                .then(restored -> onRestoreResult(packageEntry, (QPackage) restored))
                .onError(error -> showMetadataError((Throwable) error))
                .always(c -> dismissIfAlive(activity, progressDialog, c));
    }

    /**
     * Dismissing is skipped for a finishing activity, whose window goes away with it.
     */
    private static void dismissIfAlive(FragmentActivity activity, LoadingDialog progressDialog, Object consumer) {
        if (!activity.isFinishing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Called when the juggling offer is rejected.
     * <p>
     * Lets the launch proceed and displays a Toast.
     *
     * @param packageEntry The intercepted launch request.
     * @param throwable    The error that occurred.
     */
    private void onMetadataFailed(EditorLauncher.Request packageEntry, Object throwable) {
        // Runs when the juggling deferred is rejected. proceed() comes first, so the launch
        // continues without the juggling.
        packageEntry.proceed();
        ToastView.make(getHostActivity(), getHostActivity().getString(Strings.message_launching) + "...", Toast.LENGTH_LONG).show();
    }

    /**
     * Initializes monetization hooks and attaches listeners to track user activities during a session.
     *
     * @param app The application context used for resolving the current activity.
     */
    private void initializeWatchers(Application app) {
        setupMonetization(app);
        attachOrWatchEditor(app);
        attachOrWatchProjectViewer(app);
    }

    /**
     * Saves the given session to preferences and clear the thread.
     */
    private void saveSession(PremiumSession s) {
        // Runs on commitThread, started by persistSession. Clearing the field last tells
        // commitPendingSession that no save is in flight.
        getPrefs().putObject("pending_session_to_commit", s);
        commitThread = null;
    }

    /**
     * Cancels the pending watcher removal and attaches the editor session.
     *
     * @param handler  Handler holding the pending watcher removal.
     * @param activity The resolved activity instance.
     */
    private void attachEditorAfterDelay(Handler handler, Activity activity, int num) {
        // Cancels the 4 s unwatch timeout posted in attachOrWatchEditor; the handler holds nothing
        // else.
        handler.removeCallbacksAndMessages(null);
        attachEditor((EditorActivity) activity);
    }

    /**
     * Callback used to remove the activity listener for a specific class from the ActivityWatcher.
     */
    private static void removeListener(ActivityWatcher.Callback handler) {
        ActivityWatcher.unwatch(handler);
    }

    /**
     * Configures monetization-related listeners, including trial, subscription and feature purchases.
     *
     * @param app The application context.
     */
    private void setupMonetization(Application app) {
        // Listen for package events and editor launches.

        Analytics.getInstance().subscribe(this, PackageEvents.PACKAGE_OPENING);
        // Registers this as a launch interceptor so intercept() sees editor launch requests.
        EditorLauncher.addInterceptor(this, 0);


        // premium starts out as the current gating state.
        final boolean initialPremiumVal = QcmMaker.getInstance().isGated();
        premium = initialPremiumVal;

        final TrialManager trial = TrialManager.getInstance();
        // Fires until the trial is found inactive, then removes itself. At that point premium is
        // cleared and every resumed session is told the current subscription.
        trial.addListener(new TrialManager.TrialListener() {
            @Override
            public void onInfo(Receipt trialData) {
                if (!trial.isActive()) {
                    PremiumOrchestrator.this.premium = false;

                    for (ActivitySession s : (Collection<ActivitySession>) sessions.values()) {
                        if (s.isResumed()) {
                            LicenceManager subscriptions = LicenceManager.getInstance();
                            if (subscriptions != null) s.onSubscriptionChanged(subscriptions.getCurrentLicence());
                        }
                    }

                    TrialManager.getInstance().removeListener(this);
                }
            }
        });

        LicenceManager.getInstance().addListener(new LicenceManager.LicenceListener() {
            @Override
            public void onLicenceChanged(Subscription subscription) {
                // Here premium is true when the user has no paid access: no subscription, or one
                // that is expired and not renewing. An active subscription, or an expired one
                // still renewing, gives false.
                PremiumOrchestrator.this.premium = subscription == null || (subscription.isExpired() && !subscription.isRenewing());

                for (ActivitySession s : (Collection<ActivitySession>) sessions.values()) {
                    if (s.isResumed())
                        s.onSubscriptionChanged(subscription);
                }
                // Removes itself after the first change, so only one subscription update is
                // observed.
                LicenceManager.getInstance().removeListener(this);
            }
        });


        // Unlock features when a feature access purchase is received
        stateListener = purchase -> onPurchase(purchase);
        // Kept in a field so the registered instance stays reachable from the orchestrator.
        BillingManager.getInstance().addPurchaseObserver(stateListener);


        // Begin a commit session if there is a pending session commit
        if (hasPendingCommit()) {
            PremiumSession pendingSession = getPendingSession();
            if (pendingSession != null) {
                QcmMaker.getTracker().track("p_session_auto_commit");
                commitSessionNow(pendingSession, true);
            } else {
                startCommitThread();
            }
        }
    }

    /**
     * Attempts to attach an editor session to the current activity.
     * <p>
     * If the editor is already available, attaches immediately.
     * Otherwise, sets up a listener to attach when it's created.
     * Sets a timeout to remove the listener after 4 seconds if unused.
     *
     * @param app The application context used to register the activity listener.
     */
    private void attachOrWatchEditor(Application app) {
        // Bound to the calling thread's Looper. It only carries the unwatch timeout below.
        Handler handler = new Handler();
        EditorActivity edi = (EditorActivity) QcmMaker.getInstance().findActivity(EditorActivity.class);

        if (edi != null) {
            attachEditor(edi);
        } else {
            ActivityWatcher.Callback watcher = (activity, count) -> attachEditorAfterDelay(handler, activity, count);

            // Attach activity listener
            ActivityWatcher.watchDelayed(app, EditorActivity.class, watcher, ActivityWatcher.FLAG_CREATED, 500L);
            // Remove activity listener
            handler.postDelayed(() -> removeListener(watcher), 4000);
        }
    }

    /**
     * Creates a runnable that refreshes the gating state and removes the given session from the session map.
     *
     * @param session The session to be detached.
     * @return A Runnable to remove the session.
     */
    Runnable createDismissRunnable(ActivitySession session) {
        // When a session ends, premium is re-read from QcmMaker so it reflects the current gating.
        return new Runnable() {
            @Override
            public void run() {
                premium = QcmMaker.getInstance().isGated();
                sessions.remove(session);
            }
        };
    }

    /**
     * Attaches a project viewer session to the given activity.
     * <p>
     * If a session is already attached, it returns false.
     * Otherwise, it registers a dismiss callback and sets the activity session.
     *
     * @param activity The project viewer activity to attach.
     * @return true if attached successfully; false if already attached.
     */
    private boolean attachProjectViewer(ProjectViewerActivity activity) {
        // One session per activity: a second attach for the same activity is refused.
        if (sessions.containsKey(activity))
            return false;

        ActivitySession session = new ProjectViewerEventHandler(PremiumOrchestrator.this);
        session.attachActivityWithCallback(activity, createDismissRunnable(session));
        sessions.put(activity, session);
        // Listeners are notified after the session is in the map, so they can find it through
        // getSessions().
        notifySessionListeners(session);

        return true;
    }

    /**
     * Attaches an editor session to the given activity.
     *
     * @param activity The editor activity to attach.
     * @return true if attached successfully; false if already attached.
     */
    private boolean attachEditor(EditorActivity activity) {
        // Same per-activity guard as attachProjectViewer.
        if (sessions.containsKey(activity))
            return false;
        ActivitySession session = new EditorPremiumController(PremiumOrchestrator.this);
        session.attachActivityWithCallback(activity, createDismissRunnable(session));
        sessions.put(activity, session);
        notifySessionListeners(session);
        return true;
    }

    /**
     * Notifies all registered session listeners that a new session has been attached.
     *
     * @param session The session that was attached.
     */
    private void notifySessionListeners(ActivitySession session) {
        // onSession may remove its own listener; the concurrent queue allows that mid-loop.
        for (SessionListener listener : sessionListeners) {
            listener.onSession(session);
        }
    }

    /**
     * Starts watching the current activity and attaches a viewer if available.
     * <p>
     * This ensures the session or viewer is correctly tied to the active activity.
     *
     * @param app The application context.
     */
    private void attachOrWatchProjectViewer(Application app) {
        // Same pattern as attachOrWatchEditor: a 500 ms watch delay and a 4 s unwatch timeout.
        Class cls = ProjectViewerActivity.class;
        Handler handler = new Handler();
        ProjectViewerActivity activity = (ProjectViewerActivity) QcmMaker.getInstance().findActivity(cls);

        if (activity != null)
            attachProjectViewer(activity);
        else {
            ActivityWatcher.Callback watcher = new ActivityWatcher.Callback() {
                @Override
                public void onRun(Activity activity, int count) {
                    // Cancels the unwatch timeout once a viewer has been created.
                    handler.removeCallbacksAndMessages(null);
                    attachProjectViewer((ProjectViewerActivity) activity);
                }
            };

            // Attach activity listener
            ActivityWatcher.watchDelayed(app, cls, watcher, ActivityWatcher.FLAG_CREATED, 500L);
            // Remove activity listener
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ActivityWatcher.unwatch(watcher);
                }
            }, 4000);
        }
    }

    /**
     * Attaches a listener to automatically create sessions
     * when editor activities are started.
     *
     * @param app The context where the watcher will be attached.
     */
    private void watchEditorActivities(Application app) {
        // Each call registers a new watcher with a 200 ms delay. attachEditor's per-activity check
        // keeps one session per editor.
        ActivityWatcher.watchDelayed(app, EditorActivity.class, new ActivityWatcher.Callback() {
            @Override
            public void onRun(Activity activity, int count) {
                EditorActivity edi = (EditorActivity) activity;
                attachEditor(edi);
            }
        }, ActivityWatcher.FLAG_CREATED, 200L);
    }

    /**
     * Registers an activity listener to automatically
     * create premium sessions when project viewer activities are started.
     *
     * @param app The context where the activity is running.
     */
    private void watchProjectViewers(Application app) {
        // Unlike attachProjectViewer, this path does not check for an existing session and does
        // not notify session listeners. Its dismiss callback does not refresh premium, and each
        // firing puts a fresh session for the viewer in the map.
        ActivityWatcher.watchDelayed(app, ProjectViewerActivity.class, new ActivityWatcher.Callback() {
            @Override
            public void onRun(Activity a, int activityCount) {
                ProjectViewerActivity viewer = (ProjectViewerActivity) a;
                ActivitySession session = new ProjectViewerEventHandler(PremiumOrchestrator.this);
                session.attachActivityWithCallback(viewer, new Runnable() {
                    @Override
                    public void run() {
                        sessions.remove(session);
                    }
                });
                sessions.put(viewer, session);
            }
        }, ActivityWatcher.FLAG_CREATED, 200L);
    }

    /**
     * An uncapped consumption: it shows the missing-points prompt and returns a failed task when
     * points are short.
     */
    public Task consumePoints(double l) {
        return consumePremium(l, false, null);
    }

    /**
     * Adds a feature listener at the specified index in the list.
     * @param listener The feature listener to add.
     * @param index The index at which the listener should be added.
     * @return True if the listener was added successfully, false otherwise.
     */
    public boolean addFeatureListenerAt(FeatureListener listener, int index) {
        // addFeatureListener passes -1 as the index.
        return DateFormatter.insert(featureListeners, listener, true, index);
    }

    /**
     * Checks if the orchestrator is initialized.
     *
     * @return true if the orchestrator is initialized, false otherwise.
     */
    public static boolean isInitialized() {
        return instance != null;
    }

    /**
     * Checks if the component is enabled.
     * The component is considered enabled if it is initialized and monetization is enabled.
     * @return true if the component is enabled, false otherwise.
     */
    public static boolean isEnabled() {
        return isInitialized() && Monetizer.isEnabled();
    }

    /**
     * Adds a session listener at the specified index in the list.
     * @param listener The session listener to add.
     * @param index The index at which the listener should be added.
     * @return True if the listener was added successfully, false otherwise.
     */
    public boolean addSessionListenerAt(SessionListener listener, int index) {
        return DateFormatter.insert(sessionListeners, listener, true, index);
    }

    /**
     * Adds a feature listener to the list.
     * @param listener The feature listener to add.
     * @return True if the listener was added successfully, false otherwise.
     */
    public boolean addFeatureListener(FeatureListener listener) {
        return addFeatureListenerAt(listener, -1);
    }

    /**
     * Adds a session listener to the list.
     * @param listener The session listener to add.
     * @return True if the listener was added successfully, false otherwise.
     */
    public boolean addSessionListener(SessionListener listener) {
        return addSessionListenerAt(listener, -1);
    }

    /**
     * Checks for pending commits in the preferences.
     *
     * @return true if there are pending commits, false otherwise.
     */
    private boolean hasPendingCommit() {
        // Written synchronously in persistSession before the session object, so it can be true
        // while no session is stored yet.
        return getPrefs().getBoolean("has_pending_session_commit", false);
    }

    /**
     * Retrieves the pending session from the preferences.
     *
     * @return The pending session, or null if none exists.
     */
    private PremiumSession getPendingSession() {
        return (PremiumSession) getPrefs().getObject("pending_session_to_commit", PremiumSession.class, null);
    }

    /**
     * Resolved on first use and cached.
     */
    private Preferences getPrefs() {
        if (prefs == null) {
            prefs = QcmMaker.getInstance().getPreferences(PREFS_NAME);
        }
        return prefs;
    }

    private double getPoints() {
        return PremiumPointManager.getInstance().getPoints();
    }

    /**
     * Compares the double balance with an int threshold: 1.5 points does not cover 2.
     */
    private boolean hasEnoughPoints(int points) {
        return getPoints() >= points;
    }

    /**
     * Clears the pending session in a separate thread.
     * <p>
     * This method runs in a separate thread to avoid blocking the main thread while waiting for the running save.
     */
    private void startCommitThread() {
        // Runs on its own thread because commitPendingSession may block in join() on commitThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                commitPendingSession();

            }
        }).start();
    }

    /**
     * Called when the consumption task completes; the pending session is cleared on that
     * completion.
     */
    private void onCommitRequested(Task.TaskResult result) {
        startCommitThread();
    }

    /**
     * Consumes the given amount of premium points.
     * <p>
     * When the points are not enough, a prompt is shown and a failed task is returned.
     *
     * @param l           The amount of points to consume.
     * @param ensureScore Whether to cap the amount at the available points.
     * @param featureName The feature the points are consumed for, or null.
     * @return The consumption task.
     */
    public Task consumePremium(double l, boolean ensureScore, String featureName) {
        PremiumPointManager ptsMgr = PremiumPointManager.getInstance();
        double score = ptsMgr.getPoints();

        // With ensureScore the amount is capped at the balance: asking for 12 with 8 points
        // consumes 8.
        if (ensureScore && l > score) {
            l = score;
        }


        // Zero or negative amounts, including a cap against an empty balance, complete with 0
        // without touching the points.
        if (l <= 0) {
            return ImmediatePromise.resolved(0d);
        }

        // Written as !(l <= score) so a NaN amount also counts as unaffordable. Only reached
        // without ensureScore, since the cap above keeps l <= score.
        if (!ensureScore && !(l <= score)) {
            if (featureName == null) {
                // Prompt amounts are truncated to int, so 7.6 is shown as 7.
                PremiumDialogs.showPointsNeeded(getHostActivity(), (int) l);
            } else {
                PremiumDialogs.createFeatureUnlockDialogWithListener(getHostActivity(), featureName, null, (int) l, (int) score, null);
            }
            return ImmediatePromise.failed(new IllegalStateException("Not enough premium points to consume."));
        } else {

            // Points are actually consumed only on this branch.
            return new TaskPromise(ptsMgr.consume(l));
        }
    }

    /**
     * Commits a session immediately.
     *
     * @param session        The session to be committed.
     * @param ignoreResponse Whether to cap the cost at the available points.
     * @return The consumption task.
     */
    private Task commitSessionNow(PremiumSession session, boolean ignoreResponse) {
        // changeTotalCost is an int and is widened to double here.
        return consumePremium(session.changeTotalCost, ignoreResponse, null)
                .whenDone(c -> onCommitRequested((Task.TaskResult) c));
    }

    /**
     * Commits a session by consuming the required points.
     *
     * @param session The session to be committed.
     * @return The consumption task.
     */
    private Task commitSession(PremiumSession session) {
        // Uncapped: a shortfall shows the missing-points prompt and fails the task.
        return commitSessionNow(session, false);
    }

    /**
     * Marks the given session as pending and saves it in a separate thread.
     *
     * @param session The session to be saved.
     */
    private void persistSession(PremiumSession session) {
        // The flag is written on this thread and the object on commitThread. commitThread is
        // assigned before start(), so a commitPendingSession running right after can join it.
        if (session != null) {
            getPrefs().putBoolean("has_pending_session_commit", true);
            (commitThread = new Thread(() -> saveSession(session))).start();
        }
    }

    /**
     * Reloads all features from the feature registry.
     * <p>
     * This method is useful for refreshing the feature list after any changes.
     */
    public void reloadFeatures() {
        // reset() clears the registered features and queries the in-app products again.
        if (features != null)
            features.reset();
    }

    /**
     * Returns the cost associated with a feature.
     *
     * @param featureName  The feature name.
     * @param featureValue The feature value.
     * @return The feature cost.
     */
    private double consumeFeatureCost(String featureName, NullableParcelable featureValue) {
        return features.getFeatureCost(featureName, featureValue);
    }

    /**
     * Retrieves the number of features registered in the feature registry.
     *
     * @return The count of features.
     */
    public int getFeatureCount() {
        return features.size();
    }

    /**
     * Checks if the given package file is offering a 'switch to std-app' upgrade.
     * <p>
     * If eligible, shows a promotional dialog offering the switch.
     *
     * @param file          The premium package file to evaluate.
     * @param disableOffers Deferred resolved once the juggling is done, or rejected / cancelled otherwise.
     * @return true if the offer dialog was shown.
     */
    private boolean offerJuggling(QPackage file, Deferred disableOffers) {

        // Global eligibility: juggling and points must be enabled, the app must have been
        // installed for at least 24 hours, and nothing may be unlocked or subscribed. Failing any
        // of these is tracked as "never".
        if (!Monetizer.isJugglingAvailable() || !Monetizer.isPointsEnabled() || !Monetizer.isInstalledSince(TimeUnit.HOURS, 24) || Monetizer.isUnlocked() || Monetizer.isSubscribed()) {

            QcmMaker.getTracker().track("std_plus_juggling" + ':' + "std_" + QcmMaker.isStdFlavor() + ':' + "never");
            return false;
        }

        if (file == null) return false;

        FragmentActivity host = getHostActivity();
        if (host == null) return false;
        int packageIndex = DistributionInfo.indexOf(file, host.getPackageName(), null);
        int stdAppIndex = DistributionInfo.indexOf(file, "com.solrozo.qcm.maker", null);

        // The running app must appear among the file's distribution entries.
        if (packageIndex < 0) return false;
        // The other package id must be exactly the last distribution entry.
        if (stdAppIndex != DistributionInfo.count(file) - 1) return false;


        final Preferences prefs = getPrefs();
        // The number of juggles completed so far; 0 means the first, free offer.
        final int operationCounts = prefs.getInt("app_distribution_juggling_count", 0);
        final boolean jughleEligible = Monetizer.isPremiumPricing();


        int pageCount = file.getSummary().getConfig().getTotalQuestionCount();
        // Points charged for a repeat juggle: 15 under premium pricing, 10 otherwise.
        int cost = jughleEligible ? 15 : 10;

        int milestone = QcmMaker.getTracker().getLaunchCount();
        double points = PremiumPointManager.getInstance().getPoints();
        long juggleEligibilityDiff = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - AnalyticsProvider.getInstallTime());

        String restoredPackageInstanceHashCode = file.getSummary().getStringExtra("quasatro_context_instance_id_hash_code");
        boolean isForStdFlavor = QcmMaker.isStdFlavor();
        // Requires the gated state, the std flavor and a package created by this same instance.
        // Then, with the install age in days, one of these must hold: age of at least 3 (first
        // juggle) or 15 (after earlier juggles); age of at least 3 with 18 or more questions; age
        // of at least 7 or more than 30 launches, with 10 or more questions. For example, after
        // two juggles, a 5-day install with a 20-question file passes through the second branch. A
        // first juggle on a 1-day install with 40 launches and 12 questions passes through the
        // third.
        boolean juggle = premium && isForStdFlavor && Objects.equals(restoredPackageInstanceHashCode, QcmMaker.getIdSeed()) && (juggleEligibilityDiff >= (operationCounts > 0 ? 15 : 3) || juggleEligibilityDiff >= 3 && pageCount >= 18 || (juggleEligibilityDiff >= 7 || milestone > 30) && pageCount >= 10);

        QcmMaker.getTracker().track("std_plus_juggling" + ':' + "std_" + isForStdFlavor + ':' + juggle);
        if (!juggle) return false;

        // One entry per package signature, holding the time of the first repeat offer for it. It
        // is removed when a juggle completes.
        String key = "pending_juggling_" + file.getSummary().getLastComputedSignature();
        // Completing removes the per-file entry, bumps the count and resolves the deferred, which
        // in intercept reloads the package metadata.
        Runnable onJughlingComplete = new Runnable() {
            @Override
            public void run() {
                prefs.remove(key);
                prefs.putInt("app_distribution_juggling_count", operationCounts + 1);

                if (disableOffers != null)
                    disableOffers.resolveNull();
            }
        };
        // The first time a repeat offer meets a given file, its time is stored. With fewer than 9
        // points or 7 or fewer questions, and a count of at most 10, the offer is then skipped and
        // tracked as _5. Because the key now exists, the next opening of that file shows the
        // dialog.
        if (operationCounts > 0 && !prefs.contains(key)) {


            prefs.putLong(key, new Date().getTime());
            if ((points < 9 || file.getSummary().getConfig().getTotalQuestionCount() <= 7) && operationCounts <= 10) {
                QcmMaker.getTracker().track("std_plus_juggling_5");
                return false;
            }
        }
        String title = host.getString(Strings.title_juggling);

        // The cost suffix appears only on repeat offers; the first juggle is free.
        if (cost > 0 && operationCounts > 0)
            title += " (" + cost + "pts)";
        // Repeat offers get use-points, upgrade and cancel-or-later buttons; the first offer gets
        // only OK.
        String[] choices = operationCounts > 0 ? new String[]{host.getString(Strings.action_use_points), host.getString(Strings.action_upgrade), host.getString(Monetizer.isCancelAllowed() ? Strings.action_cancel : Strings.action_later)} : new String[]{host.getString(Strings.action_ok)};

        String info = host.getString(Strings.message_juggling_info);
        // The update date is spliced in only when the message ends with a period. The period is
        // dropped, the red date inserted and the period put back. The formats use the default
        // locale and time zone.
        if (info.endsWith(".")) {
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            DateFormat timeFormat = new SimpleDateFormat("HH:mm");

            // Taking date
            long dateInLong = file.getSummary().getUpdatedAtTimeStamp();
            Date date = new Date(dateInLong);
            String data = dateFormat.format(date);
            String time = timeFormat.format(date);

            info = info.substring(0, info.length() - 1) + " " + "<font color ='red'>" + host.getString(Strings.message_updated_at, data, time) + "</font>" + ".";
        }

        // The first-offer message states the first-time cost and a warning; repeat messages state
        // the per-use cost and end with a question.
        String msg = operationCounts > 0 ? info + " " + host.getString(Strings.message_juggling_details) + "<br/><br/>" + host.getString(Strings.message_juggling_note) + "; " + host.getString(Strings.message_points_cost, cost) + "<br/><br/>" + host.getString(Strings.message_juggling_question) : info + "<br/><br/>" + host.getString(Strings.message_juggling_note) + "; " + host.getString(Strings.message_points_cost_first, cost) + "<br/><br/>" + "<font color ='#ffa726'>" + host.getString(Strings.message_juggling_warning) + "</font>" + " " + host.getString(Strings.message_juggling_details);


        MessageDialog d = DialogFactory.showChoices(host, Drawables.ic_juggling, title, msg, choices, new CompletionCallback<Integer>() {
            @Override
            public void onComplete(Integer c) {
                // Tracks "primo" for the first offer, otherwise the absolute button code, or "A"
                // when no choice is given.
                QcmMaker.getTracker().track("std_plus_juggling" + '_' + (operationCounts <= 0 ? "primo" : c != null ? Math.abs(c) : "A"));

                if (c == Dialog.BUTTON_POSITIVE) {
                    // The first juggle completes on OK without consuming any points.
                    if (operationCounts <= 0) {
                        onJughlingComplete.run();
                        return;
                    }

                    // A cost above the balance still goes on; consumePremium then prompts and
                    // fails for the shortfall.
                    if (cost > points) {
                        PremiumPointManager.getInstance().setRequiredPoints(-1);
                    }

                    consumePremium(cost, false, "premium_features_restoration")
                            .whenDone(result -> handleRewardResult(host, cost, onJughlingComplete, disableOffers, (Task.TaskResult) result));

                } else if ((c == Dialog.BUTTON_NEGATIVE)) {
                    // Shows the plans and leaves the deferred pending.
                    Monetizer.showPlans(host);

                } else if (c == Dialog.BUTTON_NEUTRAL && Monetizer.isCancelAllowed()) {
                    // Only a neutral button labelled cancel cancels the deferred; "later" just
                    // closes the dialog.
                    if (disableOffers != null)
                        disableOffers.cancel();
                }
            }
        });
        d.setOnLinkClickListener(new DistributionLinkListener(this, d, host));

        d.addOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                // Both sizes are set on show, once the views exist.
                d.getMessageView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
                d.getTitleView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
            }
        });

        // The first offer needs the confirmation box checked before OK counts. The dialog is
        // locked, scrollable and full width.
        if (operationCounts <= 0) {
            d.setCheckable(true);
            d.setCheckboxRequired(true);
            d.setCheckboxText(host.getString(Strings.label_confirm_checkbox));
            d.setScrollable(true).setFullWidth(true).setLocked(true);

            // Attached on show because the button and checkbox views are looked up then.
            d.addOnShowListener(shown -> setupDialog(d, host, shown));
        }
        // true tells intercept and onEvent that the dialog took over the launch.
        return true;
    }

    /**
     * Waits for any running save and clears the pending session afterward.
     */
    private void commitPendingSession() {
        // Waits for the save thread so it cannot write the session after the removal below.
        if (commitThread != null && commitThread.isAlive())
            try {
                commitThread.join();
            } catch (InterruptedException e) {
                // On interrupt the pending data is cleared anyway.
                e.printStackTrace();
            }

        getPrefs().remove("pending_session_to_commit");
        getPrefs().putBoolean("has_pending_session_commit", false);
    }

    private static void setupDialog(MessageDialog dialog, FragmentActivity host, DialogInterface shown) {
        // Replaces the positive button's click handling; skipped when any of the views is missing.
        View button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        TextView tv = dialog.getCheckboxTextView();
        CheckBox cb = dialog.getCheckBox();
        if (button != null && cb != null && tv != null) {
            // Focusable so requestFocus() can move to the label and show the error set on it.
            tv.setFocusable(true);
            tv.setFocusableInTouchMode(true);

            // Checking or unchecking the box clears the error.
            cb.setOnCheckedChangeListener((box, checked) -> clearError(tv, box, checked));

            button.setOnClickListener((View view) -> onConfirmClick(cb, dialog, tv, host, view));
        }
    }

    private static void onConfirmClick(CheckBox cb, MessageDialog dialog, TextView tv, FragmentActivity host, View view) {
        if (cb.isChecked()) {
            // Passes the click on to the dialog's own positive handling once the box is checked.
            dialog.clickButton(DialogInterface.BUTTON_POSITIVE, true);
        } else {
            tv.setError(host.getString(Strings.error_checkbox_required));
            tv.requestFocus();
        }
    }

    private static void clearError(TextView tv, CompoundButton box, boolean checked) {
        tv.setError(null);
    }

    /**
     * Unlocks the feature named by a "feature_access_" purchase.
     *
     * @param purchase The received purchase.
     */
    private void onPurchase(BillingManager.PurchaseInfo purchase) {
        String productId = purchase.getSku();
        // For example, "feature_access_answer_clue" unlocks "answer_clue". replaceFirst takes a
        // regex, and this prefix has no special characters.
        if (productId != null && productId.startsWith("feature_access_")) {
            consumeFeatures(productId.replaceFirst("feature_access_", ""));
        }
    }

    /** Adds points to the balance, for the reason given (as a reward the code grants itself). */
    public Task grantPoints(double points, boolean notify, String reason) {
        AdManager.AddRewardTask task = AdManager.getInstance().rewardFor(PremiumPointManager.PREMIUM_ACCESS_KEY, points, reason);
        return new app.cache.BackgroundTask(task);
    }

    /** How many premium features the registry holds (see getFeatureCount). */
    public int getUsageCount() {
        return getFeatureCount();
    }

    public boolean hasPendingFeatures() {
        return features.hasFeatures();
    }

    public void refreshFeatures() {
        if (features != null)
            features.registerInAppListener();
    }

    /**
     * Adds an array of feature types to the feature registry.
     * <p>
     * This method notifies the registered feature listeners with the newly added features.
     *
     * @param featureTypes The array of feature types to add.
     * @return A boolean indicating success or failure.
     */
    public boolean consumeFeatures(String... featureTypes) {
        // Returns false only without a registry, and true even when every name was already
        // present.
        if (features == null) return false;

        List<String> added = features.addFeatures(featureTypes);

        // Listeners get only the newly added names, once per call, and are not called when nothing
        // is new.
        if (!added.isEmpty()) {
            for (FeatureListener listener : featureListeners) {
                listener.onFeatures(added.toArray(new String[added.size()]));
            }
        }
        return true;
    }

    /**
     * Checks if any feature from the provided list is available.
     *
     * @param featureNames The list of feature keys to check.
     * @return true if any feature is available, false otherwise.
     */
    public boolean hasAnyFeature(String... featureNames) {
        // An empty argument list gives false.
        for (String fn : featureNames) {
            if (features.hasFeature(fn))
                return true;
        }
        return false;
    }

    /**
     * Checks if the application is in premium mode.
     *
     * @return true if premium mode is active, false otherwise.
     */
    public boolean isPremium() {
        return premium;
    }

    private FragmentActivity getHostActivity() {
        return (FragmentActivity) QcmMaker.getInstance().getCurrentActivity(FragmentActivity.class);
    }

    public boolean hasFeature(String featureName) {
        return features.hasFeature(featureName);
    }

    public Collection<ActivitySession> getSessions() {
        // A live view of the map values.
        return sessions.values();
    }

    public ActivitySession getSession(Activity activity) {
        if (activity == null)
            return null;

        return (ActivitySession) sessions.get(activity);
    }

    /**
     * Executes the given {@link SessionListener} once a session
     * matching the specified class becomes available.
     *
     * @return true if the session was already available and the listener was immediately invoked,
     * false if the listener was registered to wait for a new session
     */
    public boolean withSession(SessionListener listener, Class sessionClass) {

        // A null listener is neither called nor registered.
        if (listener == null) return false;

        final Collection<PremiumOrchestrator.ActivitySession> s = getSessions();
        for (PremiumOrchestrator.ActivitySession sess : s) {
            // A null sessionClass matches any session, and subclasses match too.
            if (sessionClass == null || sessionClass.isAssignableFrom(sess.getClass())) {
                listener.onSession(sess);
                return true;
            }
        }

        // Otherwise a one-shot listener waits for the next matching session and removes itself
        // after calling the listener. The return value is then addSessionListener's result, which
        // can be true.
        return addSessionListener(new SessionListener() {
            @Override
            public void onSession(ActivitySession session) {
                if (sessionClass == null || sessionClass.isAssignableFrom(session.getClass())) {
                    listener.onSession(session);
                    removeSessionListener(this);
                }
            }
        });
    }

    /**
     * Retrieves a session associated with the given activity and session class.
     * @param activity The activity to retrieve the session from.
     * @param sessionClass The class of the session to retrieve.
     * @return The session, or null if not found.
     */
    public ActivitySession getSessionFor(Activity activity, Class sessionClass) {
        return getSession(activity);
    }

    public ActivitySession findSession(Class sessionClass) {
        if (sessionClass == null) return null;
        final Set<Map.Entry<Activity, ActivitySession>> en = sessions.entrySet();
        for (Map.Entry<Activity, ActivitySession> e : en) {
            // Compares the exact class of the activity key, not of the session; subclasses do not
            // match.
            if (e.getKey().getClass() == sessionClass) {
                return e.getValue();
            }
        }
        return null;
    }


    /**
     * Removes a session listener from the list.
     * @param listener The session listener to remove.
     * @return True if the listener was removed successfully, false otherwise.
     */
    public boolean removeSessionListener(SessionListener listener) {
        return sessionListeners.remove(listener);
    }

    /**
     * Intercepts the launch of a qcm file to offer the juggling or to gate the editing.
     *
     * @param request The launch request.
     * @return true if the launch was intercepted, false otherwise.
     */
    @Override
    public boolean intercept(EditorLauncher.Request request) {
        FragmentActivity host = getHostActivity();
        QcmFile file = request.getOptions().getFile();
        // The deferred is built before the offer. Resolving it reloads the package metadata and
        // runs intercept again; rejecting it lets the launch proceed with a toast.
        Deferred deferred = new Deferred();
        deferred.then(result -> loadQcmMetadata(host, file, request, result))
                .catchError(error -> onMetadataFailed(request, error));
        // A shown juggling dialog takes over the launch.
        if (offerJuggling(file, deferred)) {
            return true;
        }
        // Launches neither aimed at the editor nor direct are never blocked here; they only get
        // session watchers.
        if (request.getOptions().getTargetClass() != EditorActivity.class && !request.getOptions().isDirect()) {
            if (request.getOptions().getTargetClass() == ProjectViewerActivity.class) {
                watchProjectViewers(application);
                return false;
            }
            // The actual target is known only after launch, so the watcher is chosen from the
            // launched intent's component.
            request.runAfterLaunch(new Runnable() {
                @Override
                public void run() {
                    if (request.getIntent().getComponent().getClassName().equals(ProjectViewerActivity.class.getName())) {
                        watchProjectViewers(application);
                    } else if (request.getIntent().getComponent().getClassName().equals(EditorActivity.class.getName())) {
                        watchEditorActivities(application);
                    }
                }
            });
            return false;
        }
        // Gated users without the qcm_change feature are blocked: with an upgrade offer when
        // points are disabled, or with a prompt when fewer than 2 points remain.
        if (QcmMaker.getInstance().isGated() && !hasFeature("qcm_change")) {
            FragmentActivity activity = getHostActivity();
            if (!Monetizer.isPointsEnabled()) {
                PremiumDialogs.createUnlockDialog(activity, request.getOptions().getFile(), null, null, true);
                return true;
            }
            if (!hasEnoughPoints(2)) {
                PremiumDialogs.showPointsRequired(activity, 2);
                return true;
            }
        }
        // An allowed launch registers an editor watcher so the new editor gets a session.
        watchEditorActivities(application);
        return false;
    }

    @Override
    public boolean onEvent(String name, EventArgs event) {
        if (Objects.equals(name, PackageEvents.PACKAGE_OPENING)) {
            // Variable 0 is the deferred and variable 1 the package.
            Deferred deferred = (Deferred) event.getVariable(0);
            // true consumes the event while the dialog handles the opening.
            if (offerJuggling((QPackage) event.getVariable(1), deferred)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Handles the result of consuming the points for a juggling offer.
     *
     * @param host               Hosting activity.
     * @param cost               Cost of the operation.
     * @param onJughlingComplete Runnable to execute after successful consumption.
     * @param disableOffers      Deferred rejected when the consumption fails.
     * @param c                  The consumption result.
     */
    private void handleRewardResult(FragmentActivity host, int cost, Runnable onJughlingComplete, Deferred disableOffers, Task.TaskResult c) {
        // Only result code 255 counts as a successful consumption. Any other code rejects the
        // deferred, which for the deferred built in intercept lets the launch proceed.
        if (c.getState() == 255) {
            ToastView.make(host, host.getString(Strings.message_points_consumed, cost), Toast.LENGTH_LONG).show();
            onJughlingComplete.run();
        } else if (disableOffers != null)
            disableOffers.reject(new IllegalAccessException(""));
    }

    /**
     * Per-activity record of premium edits, mapping page index to property name to
     * PremiumProperty, plus a running total cost. It is parceled as its JSON form.
     */
    public static class PremiumSession implements Parcelable {
        String signature;
        /**
         * Neither written by toJson nor copied by copyFrom. A restored session gets 0 through
         * optLong.
         */
        private long startingTime;
        private SparseArray pageChanges = new SparseArray<>();
        /**
         * An int although costs are doubles. Compound assignments from a double truncate toward
         * zero, so addCost(2.7) adds 2.
         */
        private int changeTotalCost = 0;
        boolean started = false;
        public static final Creator<PremiumSession> CREATOR = new Creator<PremiumSession>() {
            @Override
            public PremiumSession createFromParcel(Parcel in) {
                return new PremiumSession(in);
            }

            @Override
            public PremiumSession[] newArray(int size) {
                return new PremiumSession[size];
            }
        };

        PremiumSession() {

        }

        /**
         * Every mutator except addProperty requires start2 first.
         */
        private void checkStarted() {
            if (!this.started)
                throw new IllegalStateException("The premium session is not yet started. you should start the premium session first before trying to update its state.");
        }

        /**
         * Applies or updates the cost for a premium property on a given page.
         * <p>
         * Setting the property back to its initial value cancels its modification cost.
         *
         * @param page     The page number.
         * @param propName The name of the property.
         * @param newValue The new value to apply.
         * @param newCost  The new cost of the property, or null to keep it.
         * @return The negated change applied to the session total cost.
         */
        private double applyChange(int page, String propName, Object newValue, Double newCost) {
            checkStarted();
            double totalCost = 0;

            // Retrieve the page entry
            HashMap<String, PremiumProperty> pageEntry = (HashMap<String, PremiumProperty>) pageChanges.get(page);

            // Only properties registered with addProperty can change; anything else returns 0 and
            // changes nothing.
            if (pageEntry == null) {
                return totalCost;
            }

            // Find the property to update
            PremiumProperty property = pageEntry.get(propName);
            if (property == null) {
                return totalCost;
            }

            // The return value is the negated change to changeTotalCost. For example, take a
            // property of cost 3. Changing it to X with cost 3 returns -3 (total +3). Changing it
            // to Y with cost 4 returns -1 (total +1). Setting it back to the initial value returns
            // 4 (total -4), so the total ends where it started. A revert is only recognised while
            // the property cost is non-negative.
            if (Objects.equals(property.getInitialValue().get(), newValue) && property.getCost() >= 0) {
                // Reverting to the first value → cancel property modification cost
                newValue = null;
                // Nothing is refunded when the property had no recorded new value.
                if (property.newValue != null && !property.newValue.isEmpty()) {
                    totalCost = property.getCost();
                    changeTotalCost -= property.getCost();
                }
            } else if (newCost != null) {
                // The first change of the property adds its full new cost.
                if (property.getNewValue().isEmpty()) {
                    totalCost = -newCost;
                    changeTotalCost += newCost;
                } else {
                    totalCost = property.getCost() - newCost;
                    changeTotalCost -= totalCost;
                }
            }
            // Without a new cost, and when not a revert, only the value changes; the total and the
            // cost stay.
            property.setNewValue(newValue);
            if (newCost != null) {
                property.setCost(newCost);
            }
            return totalCost;
        }

        /**
         * Adds a property entry with an initial value to a specific page.
         * <p>
         * This does not increase the cost.
         *
         * @param page          The page number.
         * @param propName      The property name.
         * @param initialVal    The initial value.
         * @param potentialCost The cost of a modification of the property.
         * @return true if added successfully, false if it already exists.
         */
        boolean addProperty(int page, String propName, Object initialVal, double potentialCost) {
            // Does not require a started session. An existing property keeps its value and cost.
            HashMap<String, PremiumProperty> pageEntry = (HashMap<String, PremiumProperty>) pageChanges.get(page);

            if (pageEntry == null) {
                pageEntry = new HashMap<>();
                pageChanges.put(page, pageEntry);
            }

            PremiumProperty existing = pageEntry.get(propName);
            if (existing != null) return false;

            pageEntry.put(propName, new PremiumProperty(propName, potentialCost, initialVal, null));

            return true;
        }

        /**
         * Check whether the given page has associated property changes or not.
         *
         * @param page The page index.
         * @return true if the page has property changes.
         */
        public boolean hasPage(int page) {
            // True for a registered page even when its map is empty.
            return pageChanges.indexOfKey(page) >= 0;
        }


        /**
         * Converts the map of property changes to a JSON object.
         *
         * @param propertiesMap The map of changes.
         * @return JSON representation.
         * @throws JSONException if serialization fails.
         */
        private static JSONObject toJsonMap(HashMap<String, PremiumProperty> propertiesMap) throws JSONException {
            JSONObject json = new JSONObject();
            Set<Map.Entry<String, PremiumProperty>> entries = propertiesMap.entrySet();
            for (Map.Entry<String, PremiumProperty> entry : entries) {
                json.put(entry.getKey(), entry.getValue().toJson());
            }
            return json;
        }

        /**
         * Restores session data from a JSON string.
         *
         * @param data JSON string to restore from.
         */
        private void restore(String data) {
            // Parse failures are printed and swallowed, and fields assigned before the failure
            // keep their values. org.json drops a null signature from toJson, so restore then
            // stops at the first get call with nothing set. toJson also omits
            // pageIndexChangeNameValueMap when there are no pages; restore then stops after
            // setting the cost, started flag and time.
            try {
                JSONObject obj = new JSONObject(data);
                this.signature = obj.getString("signature");
                this.changeTotalCost = obj.getInt("changeTotalCost");
                this.started = obj.getBoolean("started");
                this.startingTime = obj.optLong("startingTime");
                JSONObject map = obj.getJSONObject("pageIndexChangeNameValueMap");
                Iterator<String> keys = map.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Page keys are the indexes written as strings by toJson.
                    pageChanges.put(IconUtils.parseInt(key), parseChanges(map.getJSONObject(key)));
                }
                Log.d("premium_session", "restore: " + this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Parses a JSON map to recreate property changes.
         *
         * @param obj JSON object containing the change map.
         * @return The deserialized change map.
         * @throws JSONException if parsing fails.
         */
        private static HashMap<String, PremiumProperty> parseChanges(JSONObject obj) throws JSONException {
            HashMap<String, PremiumProperty> map = new HashMap<>();
            Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, PremiumProperty.fromJson(obj.getJSONObject(key)));
            }
            return map;
        }

        public boolean isStarted() {
            return started;
        }

        /**
         * Initializes the session data.
         *
         * @param cost      Starting cost.
         * @param signature Unique identifier for the session.
         */
        private void start2(int cost, String signature) {
            // Adds to any existing total rather than replacing it, so calling twice counts the
            // cost twice.
            this.changeTotalCost += cost;
            this.started = true;
            startingTime = System.currentTimeMillis();
            this.signature = signature;
        }

        protected PremiumSession(Parcel in) {
            String jsonData = in.readString();

            // An empty string leaves the defaults. writeToParcel writes "{}" when toJson fails,
            // which restore cannot read either, so the session comes back unstarted.
            if (!StringUtils.isEmpty(jsonData))
                restore(jsonData);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            JSONObject json = toJson();
            dest.writeString(json != null ? json.toString() : "{}");
        }


        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Gets a specific property by name and page index.
         *
         * @param pageIndex Index of the page.
         * @param propName  Property name.
         * @return The matching property or null.
         */
        public PremiumProperty getProperty(int pageIndex, String propName) {
            HashMap<String, PremiumProperty> changes = (HashMap<String, PremiumProperty>) pageChanges.get(pageIndex);

            if (changes == null || changes.isEmpty())
                return null;

            return changes.get(propName);
        }

        /**
         * Returns true if this session has any cost.
         *
         * @return true if total cost > 0.
         */
        public boolean hasCost() {
            // A zero or negative total counts as no cost.
            return changeTotalCost > 0;
        }

        /**
         * Adds a cost to the session.
         *
         * @param price The cost to add.
         */
        void addCost(double price) {
            checkStarted();

            this.changeTotalCost += price;
        }

        /**
         * Applies a specific property cost and new value change on a page.
         *
         * @param page  The page index.
         * @param name  The property name.
         * @param value The new value.
         * @param cost  The new cost.
         * @return The negated change applied to the session total cost.
         */
        double applyCost(int page, String name, Object value, double cost) {
            return applyChange(page, name, value, cost);
        }

        /**
         * Removes all property modifications from a given page and adjusts session cost accordingly.
         * <p>
         * This method should be called when backing out of an edited page to ensure
         * that all associated modifications are rolled back.
         *
         * @param pageIndex the index of the page being reverted
         * @return The removed properties and their total cost.
         */
        Pair removePage(int pageIndex) {
            // Drops the page and subtracts the cost of its changed properties. For example,
            // properties costing 2 (changed) and 3 (unchanged) remove 2. An unknown page returns
            // an empty list and 0 without touching the total.
            checkStarted();

            List<PremiumProperty> pageProperties = getProperties(pageIndex);

            double removedCost = 0;
            if (!pageProperties.isEmpty()) {
                for (PremiumProperty property : pageProperties) {
                    if (property.isChanged()) {
                        removedCost += property.cost;
                    }
                }
            }

            pageChanges.remove(pageIndex);

            changeTotalCost -= removedCost;

            return new Pair<>(pageProperties, removedCost);
        }

        public List<PremiumProperty> getProperties(int pageIndex) {
            HashMap<String, PremiumProperty> changes = (HashMap<String, PremiumProperty>) pageChanges.get(pageIndex);

            if (changes == null || changes.isEmpty())
                return new ArrayList<>();
            // Returns a copy, so editing the list leaves the page map alone.
            return new ArrayList<>(changes.values());
        }

        /**
         * Returns the signature of the session.
         *
         * @return The signature string.
         */
        public String getSignature() {
            return signature;
        }

        public int getChangeTotalCost() {
            return changeTotalCost;
        }

        /**
         * Shares the saved pageChanges object instead of copying it, so later edits show in both
         * sessions. startingTime is left as it was.
         */
        public void copyFrom(PremiumSession savedSession) {
            this.signature = savedSession.signature;
            this.pageChanges = savedSession.pageChanges;
            this.started = savedSession.started;
            this.changeTotalCost = savedSession.changeTotalCost;
        }

        /**
         * Replaces the whole page map with the given list. A changed property adds its cost only
         * when it was already registered and its new value differs from the recorded one; e.g. "a"
         * to "b" at cost 2 adds 2. Nothing is ever subtracted here. Returns false for an
         * unregistered page.
         */
        public boolean setChanges(int pageIndex, List<PremiumProperty> itemList) {
            checkStarted();
            HashMap<String, PremiumProperty> pageProperties = (HashMap<String, PremiumProperty>) pageChanges.get(pageIndex);
            if (pageProperties == null)
                return false;

            HashMap<String, PremiumProperty> newStates = new HashMap<String, PremiumProperty>();

            for (PremiumProperty property : itemList) {

                if (property.isChanged()) {
                    // Changed property, add its cost when its new value differs from the recorded one
                    PremiumProperty old = pageProperties.get(property.name);
                    if (old != null && !Value.areEqual(old.newValue, property.newValue))
                        changeTotalCost += property.cost;
                }

                newStates.put(property.name, property);
            }
            pageChanges.put(pageIndex, newStates);
            return true;
        }

        public JSONObject toJson() {
            try {
                JSONObject json = new JSONObject();
                json.put("signature", signature);
                json.put("changeTotalCost", changeTotalCost);
                json.put("started", started);
                JSONObject pageIndexChangeNameValueMap = new JSONObject();
                // Empty page maps are left out, and with no pages at all the map key itself is
                // omitted.
                if (pageChanges.size() > 0) {
                    for (int i = 0; i < pageChanges.size(); i++) {
                        HashMap<String, PremiumProperty> item = (HashMap<String, PremiumProperty>) pageChanges.valueAt(i);
                        if (item != null && !item.isEmpty()) {
                            pageIndexChangeNameValueMap.put(pageChanges.keyAt(i) + "", toJsonMap(item));
                        }
                    }
                    json.put("pageIndexChangeNameValueMap", pageIndexChangeNameValueMap);
                }

                return json;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // null signals a serialization failure. Callers fall back to "{}" in writeToParcel and
            // to JsonConverter in toString.
            return null;
        }

        @Override
        public String toString() {
            JSONObject json = toJson();
            return json != null ? json.toString() : new JsonMapper().toJson(this);
        }
    }

    /**
     * Binds one activity to one PremiumSession, following its lifecycle and point changes. A
     * recreated activity is reattached to the same object, so the session survives configuration
     * changes.
     */
    public static abstract class ActivitySession implements LifecycleHelper.Listener, PremiumPointManager.BalanceListener {
        private Activity activity;
        /**
         * The premium session for this activity.
         */
        private final PremiumSession session = new PremiumSession();
        private LifecycleHelper lifecycle;
        private Runnable onFinish;
        /**
         * Created on the constructing thread's Looper. detach() clears everything posted to it.
         */
        private Handler handler = new Handler();
        boolean resumed = false;
        final ConcurrentLinkedQueue pendingCallbacks = new ConcurrentLinkedQueue<>();
        /**
         * The last bundle passed to onSaveState, reused when the activity is reattached.
         */
        private Bundle state;
        /**
         * Holds the same object as session, not a snapshot.
         */
        private PremiumSession committedSession;

        private PremiumOrchestrator orchestrator;

        protected ActivitySession(PremiumOrchestrator orchestrator) {
            this.orchestrator = orchestrator;
        }

        /**
         * Restores the last known state from the provided Bundle.
         *
         * @param lastKnownState The Bundle containing the last known state.
         */
        private void restoreState(Bundle lastKnownState) {
            // Only a started session is put in the bundle (see onSaveState). An absent or null
            // entry leaves the session unchanged.
            if (lastKnownState != null) {
                Log.d(PREFS_NAME, "restoreLastKnownState_" + lastKnownState);
                if (lastKnownState.containsKey("premium_session")) {
                    PremiumSession s = lastKnownState.getParcelable("premium_session");
                    if (s != null) session.copyFrom(s);
                }
            }
        }

        /**
         * Determines whether any of the provided feature keys are currently available in the app.
         * If any one of the given features is enabled, it returns true immediately.
         *
         * @param featureKeys Varargs of feature keys to check.
         * @return true if at least one feature is available, otherwise false.
         */
        protected boolean hasAnyFeature(String... featureKeys) {
            for (String key : featureKeys) {
                if (hasFeature(key)) return true;
            }
            return false;
        }

        public boolean isAttached() {
            // Reports the orchestrator's premium flag; the activity is not consulted.
            return orchestrator != null && orchestrator.premium;
        }

        /**
         * Checks if a given feature is available.
         *
         * @param featureName The feature name.
         * @return true if the feature is available.
         */
        protected boolean hasFeature(String featureName) {
            return orchestrator.hasFeature(featureName);
        }


        /**
         * Checks if a given feature is available for a given type.
         *
         * @param featureName  the name of the feature to check
         * @param featureValue the value of the feature to check
         * @return true if the feature is available for the given type, otherwise false
         */
        protected boolean hasFeatureValue(String featureName, NullableParcelable featureValue) {
            // For "qcm_type" with a value, the per-type feature is checked: value "open" looks up
            // "qcm_type_open".
            if (!Value.isNullOrEmpty(featureValue) && (Objects.equals(featureName, "qcm_type")))
                return hasFeatureValueFor(featureName, "" + featureValue.get());
            return hasFeature(featureName);
        }

        protected boolean hasFeatureValueFor(String featureName, String featureValueAsString) {
            return orchestrator.hasFeature(featureName + "_" + featureValueAsString);
        }

        /**
         * Checks if this session is started.
         *
         * @return true if the session is started, false otherwise
         */
        public boolean isStarted() {
            return session != null && session.isStarted();
        }

        /**
         * Invoked when the activity context is attached and restored.
         *
         * @param activity the current activity
         * @param saved    the last saved state of the activity
         */
        protected abstract void onActivityReady(Activity activity, Bundle saved);

        /**
         * Invoked when the current session is about to end.
         *
         * @param isFinishing determines whether the activity is finishing
         */
        protected void onFinishing(boolean isFinishing) {
        }

        /**
         * Called when the session has started.
         *
         * @param activity The activity where the session has started.
         */
        abstract void onSessionStart(Activity activity);

        /**
         * Called when the session has ended.
         *
         * @param activity The activity where the session has ended.
         */
        abstract void onSessionEnd(Activity activity);

        /**
         * Called with the session cost before the session is consumed.
         *
         * @param newScore The session total cost.
         */
        protected void onPointsChanged(double newScore) {

        }


        /**
         * Invoked when a subscription changes.
         *
         * @param subscription the updated {@link Subscription} object;
         *                     may be {@code null} if the user has no active subscription
         */
        protected void onSubscriptionChanged(Subscription subscription) {
        }

        /**
         * Invoked when the session is committed.
         *
         * @param pendingSession The pending premium session to be committed.
         */
        protected void onSessionCommit(PremiumSession pendingSession) {
        }

        /**
         * Posts a runnable to the internal handler after a specified delay.
         *
         * @param r     The runnable to execute
         * @param delay The delay in milliseconds before executing the runnable
         */
        /** Hook: the session's saved state was restored (see onRestoreState). */
        public void onStateRestored(Bundle state) {
        }

        public void onRestoreState(Bundle state) {
            onStateRestored(state);
        }

        /** Hook: the host asks the session to refresh what it shows. */
        public void onRefresh() {
        }

        /** Records the points a change cost, for the editing signature. */
        public void recordCost(int cost, String signature) {
            onPointsChangedRecord(cost, signature);
        }

        /** Marks a premium feature as used. */
        protected void markConsumed(String featureName) {
            orchestrator.consumeFeatures(featureName);
        }

        public void postDelayed(Runnable r, long delay) {
            postDelayed2(r, delay);
        }

        public void postDelayed2(Runnable r, long delay) {
            handler.postDelayed(r, delay);
        }

        /**
         * Commits the current session to its own orchestrator.
         * <p>
         * This method notifies the session of its commitment, stores the committed session,
         * and lets the orchestrator save it as pending.
         */
        protected final void commitSession() {
            onSessionCommit(this.session);

            // committedSession is the live session object, so later edits stay visible through it.
            this.committedSession = this.session;
            orchestrator.persistSession(committedSession);
        }

        /**
         * Removes a previously scheduled runnable from the handler queue.
         *
         * @param r The runnable to remove
         */
        public void removeCallbacks(Runnable r) {
            handler.removeCallbacks(r);
        }

        /**
         * Reads a JSON string in the PremiumSession.toJson format into the session; parse errors
         * leave it partly restored.
         */
        public void recordCost(String data) {
            if (isAttached() == orchestrator.premium)
                getSessionData().restore(data);
        }

        /** The premium points account the session spends from. */
        protected PremiumPointManager getPointsAccount() {
            return PremiumPointManager.getInstance();
        }

        /**
         * Attaches the activity to this session with an optional dismiss callback.
         *
         * @param activity  The host activity
         * @param onDismiss The callback to be executed when the session is dismissed
         */
        public final synchronized void attachActivityWithCallback(Activity activity, Runnable onDismiss) {
            this.activity = activity;
            // A window that is active at attach time counts as resumed.
            resumed = activity.getWindow() != null && activity.getWindow().isActive();
            this.lifecycle = new LifecycleHelper();
            this.lifecycle.attach(activity, this);
            PremiumPointManager.getInstance().addListener(this);
            this.onFinish = onDismiss;
            // Adds itself to the orchestrator map, keyed by the activity.
            orchestrator.sessions.put(activity, this);
            // The saved bundle is applied only while the session has not started, so a live
            // session is not overwritten on reattach.
            if (this.state != null && !session.isStarted()) {
                restoreState(this.state);
            }
            // onSessionStart runs before onActivityReady, which receives the saved bundle.
            this.onSessionStart(activity);
            Iterator iterator = pendingCallbacks.iterator();
            while (iterator.hasNext()) {
                ((Runnable) iterator.next()).run();
            }
            onActivityReady(activity, this.state);
        }

        /**
         * Attaches the activity to this session.
         *
         * @param activity The host activity
         */
        public final void attachActivity(Activity activity) {
            attachActivityWithCallback(activity, null);
        }

        /**
         * Detaches the activity from this session and executes any registered finish callback.
         */
        public final synchronized void detach() {
            // Stops point updates and lifecycle callbacks and drops posted runnables. Then runs
            // the dismiss callback and onSessionEnd before leaving the map.
            PremiumPointManager.getInstance().removeListener(this);
            this.lifecycle.detach(activity);
            this.handler.removeCallbacksAndMessages(null);
            Runnable onFinish = this.onFinish;
            if (onFinish != null)
                onFinish.run();
            onSessionEnd(activity);
            orchestrator.sessions.remove(activity);
            Iterator iterator = pendingCallbacks.iterator();
            while (iterator.hasNext()) {
                ((Runnable) iterator.next()).run();
            }
        }

        /**
         * Called when the associated activity is created.
         *
         * @param state The saved instance state
         */
        @Override
        public void onCreated(Bundle state) {
            resumed = true;
        }

        /**
         * Called when the associated activity is started.
         */
        @Override
        public void onStarted() {
            resumed = true;
        }

        /**
         * Called to save the session state.
         *
         * @param state The bundle to save state into
         */
        @Override
        public void onSaveState(Bundle state) {
            // Keeps the bundle for a later reattach; the session is put into it only once started.
            this.state = state;
            if (this.session.isStarted()) {
                state.putParcelable("premium_session", this.session);
            }
        }

        /**
         * Called when the associated activity is paused.
         */
        @Override
        public void onPaused() {
            resumed = false;
        }

        /**
         * Called when the associated activity is stopped.
         */
        @Override
        public void onStopped() {
            resumed = false;
        }

        /**
         * Called when the activity is destroyed; detaches when it is finishing,
         * otherwise waits for the recreated activity.
         */
        @Override
        public final void onDestroyed() {
            boolean isFinishing;
            resumed = false;
            Activity activity = getActivity();
            // A finishing activity detaches the session. Otherwise the activity is being
            // recreated, and the same session is reattached to the new instance of the same class.
            isFinishing = activity.isFinishing();
            onFinishing(isFinishing);
            if (isFinishing) {
                detach();
            } else {
                ActivityWatcher.watch(this.activity.getApplication(), activity.getClass(), new ActivityWatcher.Callback() {
                    @Override
                    public void onRun(Activity activity, int activityCount) {
                        attachActivity(activity);
                    }
                }, ActivityWatcher.FLAG_RECREATED);
            }
        }

        /**
         * Called when the associated activity is resumed.
         */
        @Override
        public void onResumed() {
            resumed = true;
        }

        /**
         * Returns the cost of a feature.
         *
         * @param featureName  The feature name.
         * @param featureValue The feature value.
         * @return The feature cost.
         */
        protected double getFeatureCost(String featureName, NullableParcelable featureValue) {
            return orchestrator.consumeFeatureCost(featureName, featureValue);
        }

        /**
         * Consumes current session state.
         *
         * @return The consumption task.
         */
        protected final Task consumeSession() {
            // Subclasses see the total cost before it is charged.
            onPointsChanged(this.session.changeTotalCost);
            // An uncapped commit: a shortfall shows the missing-points prompt and fails.
            return orchestrator.commitSession(this.session);
        }

        /**
         * Formats the cost of a feature.
         *
         * @param price The cost, or null.
         * @return The formatted cost.
         */
        protected String formatCost(Integer price) {
            return CostFormatter.format(getActivity(), price);
        }

        /**
         * Gets the cost label of the Q&amp;A import feature.
         *
         * @param featureName The feature name.
         * @return The formatted cost.
         */
        protected String getFeatureLabel(String featureName) {
            // Null when points are disabled. The cost is truncated to int, e.g. 15.0 to 15.
            Integer price = Monetizer.isPointsEnabled() ? (int) getCostFor("q_and_a_import") : null;
            formatCost(price);
            return formatCost(price);
        }

        /**
         * Gets the activity associated with this session.
         *
         * @return The activity
         */
        public Activity getActivity() {
            return activity;
        }

        /**
         * Retrieves the points available to the user, minus the cost of the started session.
         *
         * @return the current points
         */
        public double getAvailablePoints() {
            double score = orchestrator.getPoints();
            if (session != null && session.isStarted()) {
                // The balance minus the started session's pending cost, clamped at 0: 10 points
                // with a 12-point session gives 0.
                score = score - session.getChangeTotalCost();
            }

            return score >= 0 ? score : 0;
        }

        /**
         * Calculates and returns the cost of a specified feature.
         *
         * @param featureName The feature name.
         * @return the feature cost
         */
        protected double getCostFor(String featureName) {
            return getFeatureValue(featureName, Value.EMPTY);
        }

        /**
         * Returns the cost of a feature, or 0 when the feature is already available.
         *
         * @param featureName the name of the feature
         * @param defaultVal  the value of the feature
         * @return the feature cost
         */
        protected double getFeatureValue(String featureName, NullableParcelable defaultVal) {
            // An owned feature costs nothing.
            if (hasFeatureValue(featureName, defaultVal))
                return 0;
            return getFeatureCost(featureName, defaultVal);
        }

        /**
         * Retrieves the session data.
         *
         * @return The session data
         */
        public PremiumSession getSessionData() {
            return session;
        }

        /**
         * Gets the orchestrator associated with this session.
         *
         * @return The orchestrator
         */
        protected PremiumOrchestrator getOrchestrator() {
            return orchestrator;
        }

        /**
         * Checks if the available points cover the given amount.
         *
         * @param point The number of points that must be available
         * @return true if the points are available, false otherwise
         */
        public boolean canAfford(double point) {
            // Uses the balance left after the pending session cost.
            return getAvailablePoints() >= point;
        }

        /**
         * Returns the committed premium session.
         *
         * @return The committed session
         */
        public PremiumSession getCommittedSession() {
            return committedSession;
        }

        /**
         * Starts the session data with an initial cost and signature.
         */
        public void onPointsChangedRecord(int cost, String signature) {
            if (isAttached() == orchestrator.premium)
                getSessionData().start2(cost, signature);
        }

        /**
         * Checks if this activity is in the resumed state.
         *
         * @return true if resumed; false otherwise
         */
        public boolean isResumed() {
            return resumed;
        }

    }


    /**
     * One premium property on a page: its initial value, the value it was changed to (empty when
     * unchanged) and the cost of the change. The Value fields are final but mutable, and
     * setNewValue changes the held value.
     */
    public static class PremiumProperty implements Parcelable {
        private final String name;
        private final Value initialValue;
        private final Value newValue;
        private double cost;
        public static final Creator<PremiumProperty> CREATOR = new Creator<PremiumProperty>() {
            @Override
            public PremiumProperty createFromParcel(Parcel in) {
                return new PremiumProperty(in);
            }

            @Override
            public PremiumProperty[] newArray(int size) {
                return new PremiumProperty[size];
            }
        };

        public PremiumProperty(String name, double cost, Object initialValue, Object newValue) {
            this.name = name;
            this.initialValue = new Value(initialValue);
            this.newValue = new Value(newValue);
            this.cost = cost;
        }

        /**
         * The read order must match writeToParcel: name, cost, initial value, new value. Missing
         * values become empty Values.
         */
        protected PremiumProperty(Parcel in) {
            name = in.readString();
            cost = in.readDouble();

            Value initial = in.readParcelable(Value.class.getClassLoader());
            Value updated = in.readParcelable(Value.class.getClassLoader());

            initialValue = initial != null ? initial : new Value();
            newValue = updated != null ? updated : new Value();
        }

        public static final PremiumProperty fromJson(JSONObject object) throws JSONException {
            // "propertyName" and "cost" are required. Both values are optional and come back null
            // when absent.
            return new PremiumProperty(object.getString("propertyName"), object.getDouble("cost"), object.opt("initialValue"), object.opt("newValue"));
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeDouble(cost);
            dest.writeParcelable(initialValue, flags);
            dest.writeParcelable(newValue, flags);
        }


        public double getCost() {
            return cost;
        }

        public Value getInitialValue() {
            return initialValue;
        }

        public Value getNewValue() {
            return newValue;
        }

        public String getPropertyName() {
            return getName();
        }

        public String getName() {
            return name;
        }

        public boolean isChanged() {
            return !newValue.isEmpty();
        }

        void setNewValue(Object newValue) {
            this.newValue.set(newValue);
        }

        public void setCost(double newCost) {
            this.cost = newCost;
        }

        public JSONObject toJson() {
            try {
                JSONObject obj = new JSONObject();
                obj.put("propertyName", name);
                obj.put("initialValue", initialValue.get());
                // A null value makes org.json drop the key, which fromJson reads back as null.
                obj.put("newValue", newValue.get());
                obj.put("cost", cost);
                return obj;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public String toString() {
            JSONObject obj = toJson();
            // Quoted so the result is still a JSON string when serialization fails.
            return obj == null ? "\"null\"" : obj.toString();
        }
    }

    /**
     * Names of the features the user holds, filled from in-app products. Lookups are linear and
     * duplicates are rejected.
     */
    public static class FeatureRegistry {
        public static final String[] FEATURE_KEYS = new String[]{"answer_eval_type", "answer_clue", "q_and_a_import", "qcm_change", "qcm_new_instance", "qcm_type", "qcm_proposal_media", "qcm_proposal_media_images", "qcm_proposal_media_sounds", "proposal_case_sensitiveness", "proposal_input_help", "proposals_randomization", "proposal_randomization_type", "proposal_max_answer", "proposal_max_true_answer", "scoring_policy_editor"};
        final Context context;
        final List pendingFeatures = new ArrayList<>();

        public FeatureRegistry(Context context) {
            this.context = context;
            // Construction already queries the in-app products.
            reset();
        }

        boolean addFeature(String newFeature) {
            if (pendingFeatures.indexOf(newFeature) >= 0)
                return false;
            pendingFeatures.add(newFeature);
            return true;
        }

        private boolean hasFeature(String signature) {
            return pendingFeatures.contains(signature);
        }

        int size() {
            return pendingFeatures.size();
        }

        /**
         * Adds the name when missing and returns its index either way.
         */
        int indexOfFeature(String signature) {
            int idx = pendingFeatures.indexOf(signature);
            if (idx >= 0)
                return idx;
            pendingFeatures.add(signature);
            return pendingFeatures.size() - 1;
        }

        /**
         * Returns only the names newly added; a repeated name in the input is added once.
         */
        List addFeatures(String... signatures) {
            List added = new ArrayList();
            for (String fs : signatures) {
                if (addFeature(fs)) {
                    added.add(fs);
                }
            }
            return added;
        }

        boolean hasFeatures() {
            return !pendingFeatures.isEmpty();
        }

        void registerInAppListener() {
            BillingManager m = BillingManager.getInstance();
            final List keys = Arrays.asList(FEATURE_KEYS);
            m.queryPurchasesAsync("inapp", new SortOrder<String>() {
                String feature;

                @Override
                public boolean apply(String s) {
                    // Strips the prefix, so "feature_access_qcm_type_open" becomes
                    // "qcm_type_open". A name is accepted when it had the prefix, is a known key,
                    // or is any qcm_type variant.
                    feature = s.replaceFirst("feature_access_", "");
                    if (s.startsWith("feature_access_") || keys.contains(feature) || feature.startsWith("qcm_type")) {
                        // Bundles: proposals_randomization grants its three sub-features but not
                        // its own name, while qcm_change grants itself and qcm_new_instance.
                        if (feature.equals("proposals_randomization")) {
                            indexOfFeature("proposal_randomization_type");
                            indexOfFeature("proposal_max_answer");
                            indexOfFeature("proposal_max_true_answer");
                        } else if ("qcm_change".equals(feature)) {
                            indexOfFeature("qcm_change");
                            indexOfFeature("qcm_new_instance");
                        } else {
                            indexOfFeature(feature);
                        }
                        return true;
                    }
                    return false;
                }
            });
        }

        private double getFeatureCost(String featureName, NullableParcelable featureValue) {
            // Points per feature. Names not listed cost 1, and qcm_type is priced by its value.
            switch (featureName) {
                case "answer_eval_type":
                case "proposal_case_sensitiveness":
                    return 3;
                case "proposal_randomization_type":
                case "qcm_change":
                case "proposal_input_help":
                case "answer_clue":
                    return 2;
                case "qcm_type":
                    return getPriceForType(featureValue);
                case "q_and_a_import":
                    return 15;
                default:
                    return 1;
            }

        }

        private double getPriceForType(NullableParcelable featureValue) {
            // The value must be a String or null; null and unknown types cost 0.
            final String val = (String) featureValue.get();
            if (val == null) return 0;

            switch (val) {
                case "fill_in_each_blank":
                case "fill_in_all_blank":
                    return 5;
                case "match_each_column":
                case "match_all_column":
                    return 6;
                case "enumerate_each":
                case "enumerate_all":
                    return 2;
                case "open":
                    return 4;
                case "put_in_order":
                    return 3;
            }
            return 0;
        }

        void reset() {
            // Clears first, so the registry is rebuilt from the new query.
            pendingFeatures.clear();
            registerInAppListener();
        }


    }

    /**
     * Called for sessions attached through attachEditor or attachProjectViewer, and by
     * withSession.
     */
    public interface SessionListener {

        /**
         * Called with an available session.
         *
         * @param session the available session
         */
        void onSession(ActivitySession session);

    }

    /**
     * Called with only the names newly added by consumeFeatures.
     */
    public interface FeatureListener {

        /**
         * Called with the features newly added to the registry.
         *
         * @param featureTypes the added feature types
         */
        void onFeatures(String... featureTypes);
    }
}
