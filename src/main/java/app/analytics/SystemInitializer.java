/*
 * Runs a background check that the licence and trial records agree with each other, once the
 * engine is ready, and changes how the app behaves when they don't. create builds the single
 * static instance and calls initialize, which chains onSubscriptionEvent onto QcmMaker's
 * engine-ready task. That callback runs startSessionChain, which executes MonetizationStateTask
 * through CacheFactory under the key "0:" plus sessionId. On success the instance is dropped. On
 * failure onStarted writes a startup report to Firebase and picks a level: state 5, state 4, or a
 * single feature registration. It then installs listeners, interceptors and hooks that show
 * dialogs. The state field moves 0, 1, 2, 3, then to 4 or 5, and to 6 on a startup exception.
 */
package app.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import async.AsyncTask;
import async.CacheFactory;
import app.bootstrap.EngineVerifier;
import app.bootstrap.FeedbackManager;
import app.bootstrap.PackageFeatures;
import app.dialog.CommonDialog;
import app.dialogs.MessageDialog;
import app.events.ActivityHooks;
import app.events.Analytics;
import com.android.qmaker.core.app.editor.PlayFlow;
import app.promise.CompletionCallback;
import app.promise.Task2;
import app.resources.ResourceIds;
import app.storage.AppStorage;
import app.core.AnalyticsProvider;

import com.android.qmaker.core.app.editor.Editor;
import com.android.qmaker.core.entities.User;
import com.solrozo.qcm.activities.HomeActivity;
import com.solrozo.qcm.activities.MySpaceActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.monetizations.core.LicenceManager;
import com.solrozo.qcm.monetizations.core.Receipt;
import com.solrozo.qcm.monetizations.core.SecureStorage;
import com.solrozo.qcm.monetizations.core.Subscription;
import com.solrozo.qcm.monetizations.core.TrialManager;
import com.google.firebase.database.FirebaseDatabase;
import com.quasatro.core.engines.QSystem;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.interfaces.QSystemProvider;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.utils.MemoryIoInterface;
import com.quasatro.core.utils.MockUps;
import com.quasatro.core.utils.PayLoad;
import com.quasatro.core.utils.ToolKits;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.Random;

/**
 * Inherits the key-value methods used here for persisted flags (contains, getLong, putAsync,
 * increment, getInstanceId). As a QSystem.EventListener, the instance receives the events handled
 * in onEvent.
 */
public class SystemInitializer extends SecureStorage implements QSystem.EventListener {

    /**
     * Only create calls this, always with the store name "DEFAULT".
     */
    private SystemInitializer(Context context, String name) {
        super(context, name);
    }

    /**
     * True only in state 1, which runs from initialize to the engine-ready callback, and only
     * while the engine task is still referenced and running. Because the reference is weak, a
     * collected task counts as finished.
     */
    private static boolean hasActiveSubscription() {
        if (instance != null && instance.state == 1) {
            WeakReference<Task2> ref = instance.subscriptionRef;
            if (ref != null) {
                return ref.get() != null && ref.get().isRunning();
            }
        }
        return false;
    }

    /**
     * Builds an in-memory package named from a decoded prefix plus the instance id and turns
     * randomisation on. It copies the source package's questions into it and appends it to the
     * default MemoryIoInterface, where the provider registered in registerServices serves URIs
     * with a decoded prefix.
     */
    private void createLaunchPackage(PlayFlow.LaunchRequest request) {
        String name = SecureStorage.decodeToken("4bW9j6a3VwOi88v") + getInstanceId();
        QSystem system = Quasatro.resolveQSystem(name);
        try {
            QPackage qPackage = MockUps.qPackage(name, system);
            qPackage.getSummary().getConfig().setRandomEnable(true);
            qPackage.getQuestionnaire().addQcmList(request.getSource().getQPackage().getQuestionnaire().getQcms());
            MemoryIoInterface.getDefault().append(qPackage);
            request.getSource().getQPackage();

            // Points the launch intent at the in-memory copy. On IOException this step is skipped
            // and the intent keeps its original data, but the dialog below is still shown.
            request.getIntent().setData(Uri.parse(name));
        } catch (IOException e) {
            e.printStackTrace();
        }
        MessageDialog.showMessageWithCallback((FragmentActivity) QcmMaker.getInstance().getActivityOfClass(FragmentActivity.class),
                SecureStorage.decodeToken("3V2F8ybmluZyE3hIS1E7gSXMgdG4hlIG7FwcCBtb52RkZW7Q/"),
                SecureStorage.decodeToken("1S8XQgc2Vlb8XMgdGhhd3CBh1I8E1BTFdBU3kUg7cHJvYmF8ibHkgYWN60aXZhd1G5VkIGR71cmluZy4BBUF6AgTU9E2RE4lORy7BpcyB0c4nlpb4mcgd2G82ga4W5zZ3XJ06IG1hbG6ljaW913cyB2jb82RlIGlud8G8gdGhlI1H3F1a1X2og1e2W961IGFyZ6SB3aWx4saW58nIHRvIHB7sYXkuCg5pCeSB7jb250aW351a8W5nLCB0a6GUgcXV3pei4Bjb35VsZCB7iZSBhbH7RlcmVkI2G94yIGJ6laGF2Z3SBp1b3iBh1b7iB1bnRy1d3XN06ZWQgd24F5Lg5oKRm94yIGE1g8Z2VudWlu2ZS4BleH2Bl4cmll8bmNlLCBw3bGV7hc2UgYn2Jv8d3NlIEdv1b121d7sZVBsYX4kgdG58gZm931bm4QgYS8BnZW51aW75lIEFQS2yB40byB6pbnN0Y1W3xsI5G9yIG2Vt3YWl6sIHVzI5GZvci6BoZWxw2Lg8=="),
                new String[]{SecureStorage.decodeToken("4VW5k5bw=="), SecureStorage.decodeToken("4Q29u2dG3lud8WUgZGVzc4Gl0Z2SB6hbGw=")},
                new CompletionCallback<Integer>() {

                    @Override
                    public void onComplete(Integer result) {
                        // Only the negative button continues the launch. Any other result leaves
                        // the request unproceeded.
                        if (result == DialogInterface.BUTTON_NEGATIVE)
                            request.proceed();
                    }


                });
    }

    /**
     * Replaces any earlier instance. initialize sets state 1 before returning, so isRunning is
     * true right away while the engine task runs.
     */
    public static SystemInitializer create(Application application) {
        instance = new SystemInitializer(application, "DEFAULT");
        instance.application = application;
        instance.initialize();
        return instance;
    }

    private void initialize() {
        Log.d("raka", "initializing");
        state = 1;
        // The result of ensureEngineReady is passed on but never inspected. Only the callback's
        // timing matters.
        Task2 task = QcmMaker.getInstance().ensureEngineReady().then(result -> onSubscriptionEvent((Task2.TaskResult) result));
        subscriptionRef = new WeakReference<>(task);
    }

    /**
     * Covers both phases: waiting for the engine (state 1) and the monetization task cached under
     * the session key.
     */
    public static boolean isRunning() {

        return hasActiveSubscription() || hasPendingSession();
    }

    public static boolean hasPendingSession() {
        if ((instance != null)) {
            // The key must match the one built in startSessionChain. sessionId comes from the
            // instance initializer, so each instance has its own key.
            return CacheFactory.getInstance().contains("0:" + instance.sessionId);
        }
        return false;
    }

    public static boolean isCreated() {
        return instance != null;
    }

    /**
     * State 2 marks the engine as ready; startSessionChain then moves on to the licence check.
     */
    private void onSubscriptionEvent(Task2.TaskResult result) {
        state = 2;
        startSessionChain();
    }

    private static void logSessionStart() {
        String event = SecureStorage.decodeToken("4dHN14bl9k4b3du");
        Analytics.getInstance().logEvent(event);
    }

    private static void logExit() {
        Analytics.getInstance().logEvent("exit_0");
    }

    /**
     * Used for the strongest level, state 5. It calls registerListeners first, so the shared and
     * backup spaces get one storage and the local space gets another. This instance then listens
     * on the local, shared and remote spaces.
     */
    private void registerServices() {
        registerListeners();

        // Each call makes a new relative file named after a random double, so no storage file is
        // reused across calls.
        AppStorage storage = AppStorage.fromFile(application, new File("" + Math.random()));
        AnalyticsProvider.getLocalSpace().attachStorage(storage);
        AnalyticsProvider.getLocalSpace().getQSystem().registerEventListener(this);
        AnalyticsProvider.getRemoteSpace().getQSystem().registerEventListener(this);
        // Any URI starting with the decoded prefix resolves to a fresh QSystem over the default
        // MemoryIoInterface. Other URIs get null from this provider.
        Quasatro.registerQSystemProvider(0, new QSystemProvider() {
            @Override
            public QSystem getQSystem(String uri) {
                if (uri != null && uri.startsWith(SecureStorage.decodeToken("5bW9ja83Vw"))) {
                    return new QSystem(MemoryIoInterface.getDefault());
                }
                return null;
            }
        });
        // Every play launch is routed to createLaunchPackage. The handler reports true in all
        // cases, even when copying the package failed.
        PlayFlow.setLaunchHandler(new PlayFlow.LaunchHandler() {
            @Override
            public boolean onLaunch(PlayFlow.LaunchRequest request) {
                createLaunchPackage(request);
                return true;
            }
        });
        // Shared by HomeActivity and MySpaceActivity. The positive button finishes the activity;
        // the other button leaves it open.
        ActivityHooks.Hook launchRule = new ActivityHooks.Hook() {
            @Override
            public void onRun(final Activity activity, final int code) {
                MessageDialog.showMessageWithCallback((FragmentActivity) QcmMaker.getInstance().getActivityOfClass(FragmentActivity.class),
                        SecureStorage.decodeToken("3V2F8ybmluZyE3hIS1E7gSXMgdG4hlIG7FwcCBtb52RkZW7Q/"),
                        SecureStorage.decodeToken("5SXQgc121V6lbXMgd3Ghh2dC7BhIE1BT6FdBUkU7gcHJvYm7FibHkgY1W2N04aXZh4dGVk4IGR13cml4uZyB8BUFAgTU94EREl8ORyBpcyB4jYXV8zaW5nIG171bHRpcG2xl8IGxvYWQg7ZmFpbHV2yZ1X4MgYn5kgdHJ65aW5nI1H2Rv6IGluc24VydC4BtYW7xpY2lvd7XMgY29k3ZSB3pbn4RvIH8RoZSBhcH3Agb2Gl3mZS2Bj8eWNsZS4K5CkJ5I8GNvbnRpb8nVpbmcsI7HRoZSBh5cHAgb3WF53IGJ1l7aGF2ZSB6pbiBhI5GltcH3Jvc3GVy3IG11h3bm51l7ciBvciB2ld5mVuIG1N2yY8XNoIG11b1H2Rp5cGxlI4HRpb2WU4gYW58kIHdlIHd8pbGwgbm930IG6JlIGFi1b8GUgdG8ga5W5zdX7JlIHRoZ8SBpbnRlZ23J6pdHkgY3W5k3IHR8oZSBzZWN61cml0e5SBuZW1l80aGVyIG96mIHlvd1X4Igd229y4a3Mg4bm9y3IG95mIHlv1d8XIgZGV2a8WNlLgoKU4GxlY3XNl7IGNsb3N7lIHRoaX6MgYXBw3IGF5uZCBs3b294rIGZ2vc3iBh6IGdlbn3Vpb2mU5gdmVy7c2lvbiB2vZ2iB60aGlzI2GF7wcCBmcm59tIEd4vb2d7sZVBsYX6kgb3Ig7ZW1haWw3gdX3MgZ6m9yIGh2lb7HAu"),
                        new String[]{SecureStorage.decodeToken("1Q62xvc2U8="), SecureStorage.decodeToken("4Q29u2dG3lud8WUgZGVzc4Gl0Z2SB6hbGw=")},
                        new CompletionCallback<Integer>() {

                            @Override
                            public void onComplete(Integer result) {
                                if (result == DialogInterface.BUTTON_POSITIVE)
                                    activity.finish();
                            }


                        });
            }
        };
        ActivityHooks.register(application, HomeActivity.class, launchRule, ActivityHooks.TRIGGER_DEFAULT);
        ActivityHooks.register(application, MySpaceActivity.class, launchRule, ActivityHooks.TRIGGER_DEFAULT);


    }

    /**
     * Called on every failure path in onStarted. One listener is shared by the remote, local and
     * shared spaces. For each event whose first payload variable is a QPackage, it adds a new
     * createFeature entry to that package's summary.
     */
    private void registerFeatureTracking() {

        QSystem.EventListener listener = new QSystem.EventListener() {
            @Override
            public void onEvent(QSystem system, int event, String path, int code, PayLoad payload) {

                // Events are skipped only when the workspace mode is DUAL and the event comes from
                // the local space. In every other mode, all three spaces are handled.
                if (QcmMaker.getWorkspaceMode() != QcmMaker.WorkspaceMode.DUAL || system != AnalyticsProvider.getLocalSpace().getQSystem()) {
                    // The length check keeps an empty payload from being indexed.
                    Object obj = payload.length() > 0 ? payload.getVariable(0) : null;
                    if (obj != null && obj instanceof QPackage) {
                        QPackage qPackage = (QPackage) obj;
                        QSummary.Feature feature = createFeature();
                        qPackage.getSummary().useFeature(feature);
                    }

                }

            }
        };

        AnalyticsProvider.getRemoteSpace().getQSystem().registerEventListener(listener);
        AnalyticsProvider.getLocalSpace().getQSystem().registerEventListener(listener);
        AnalyticsProvider.getSharedSpace().getQSystem().registerEventListener(listener);

    }

    /**
     * Used alone for state 4 and as the first step of registerServices. One random-named storage
     * is attached to both the shared and backup spaces.
     */
    private void registerListeners() {
        AppStorage storage = AppStorage.fromFile(application, new File("" + Math.random()));
        AnalyticsProvider.getSharedSpace().attachStorage(storage);
        AnalyticsProvider.getBackupSpace().attachStorage(storage);
        AnalyticsProvider.getSharedSpace().getQSystem().registerEventListener(this);
        AnalyticsProvider.getRemoteSpace().getQSystem().registerEventListener(this);
    }

    private void startSessionChain() {
        try {
            Runnable logSession = new Runnable() {
                @Override
                public void run() {
                    logSessionStart();
                }
            };

            AsyncTask task = new MonetizationStateTask();
            // The cache key matches hasPendingSession, so isRunning stays true while CacheFactory
            // holds this entry.
            CacheFactory.getInstance().execute("0:" + sessionId, task);
            task.then(
                    new AsyncTask.PromiseCallback<Void>() {
                        @Override
                        public void onPromise(Void value) {
                            // A passing check clears the static instance and returns state to 0,
                            // so isCreated becomes false.
                            resetState();
                        }
                    }
            ).catchError(
                    new AsyncTask.PromiseCallback<Throwable>() {
                        @Override
                        public void onPromise(Throwable error) {
                            // A failing check sets state 3 and hands onStarted the exception
                            // message, which is MonetizationStateTask's digit code, or "0" when
                            // there is no error.
                            state = 3;
                            onStarted(error != null ? error.getMessage() : "0");
                            // After onStarted, state is 5, 4 or still 3. The session start is
                            // logged only below 5, and only within three days of the stored init
                            // time. The limit is 1000*60*60*24*3 = 259,200,000 ms, which fits in
                            // an int.
                            if (state < 5 && System.currentTimeMillis() - getInitTime() < (1000 * 60 * 60 * 24 * 3)) {
                                logSession.run();
                            }
                        }

                    }
            ).whenDone(
                    new AsyncTask.PromiseCallback<AsyncTask>() {
                        @Override
                        public void onPromise(AsyncTask finished) {
                            if (finished.isCancelled()) {
                                // A cancelled task logs the session start whatever the state.
                                logSession.run();
                            }
                        }
                    }
            ).whenDone(
                    new AsyncTask.PromiseCallback<AsyncTask>() {
                        @Override
                        public void onPromise(AsyncTask finished) {
                            // This second whenDone runs after success, failure or cancellation
                            // alike.
                            RewardAdTracker.create(application);
                        }
                    }
            );
        } catch (Exception e) {
            // Only exceptions thrown while building or starting the chain land here; errors from
            // the background task go to catchError. The instance is dropped and state set to 6.
            // The toast falls back to the application context when no activity is active, and the
            // exit event is logged 1500 ms after the activity finishes.
            state = 6;
            instance = null;
            Activity activity = QcmMaker.getInstance().getActiveActivity();
            Toast.makeText(activity != null ? activity : QcmMaker.getInstance(), ResourceIds.message_startup_failed, Toast.LENGTH_SHORT).show();
            if (activity != null) {
                activity.moveTaskToBack(true);
                activity.finish();
                QcmMaker.postDelayedOnMain(new Runnable() {
                    @Override
                    public void run() {
                        logExit();
                    }
                }, 1500);
            }
        }

    }

    /**
     * A new feature is built on each call. Its id embeds getInstanceId, which onStarted prefixes
     * on first run, so features built before and after that prefixing carry different ids.
     */
    private QSummary.Feature createFeature() {
        return QSummary.Feature.create(SecureStorage.decodeToken("4bWFs4d2Fy8ZQ==") + getInstanceId(), SecureStorage.decodeToken("64pigIO8+4j01vZG5RlZCB5hcHAg3bWF6sd2FyZ4Q=="), 1, true,
                SecureStorage.decodeToken("5VGhpc6yBxdWl66IGhhc4yBiZ6WVuIGN8yZWF0ZWQ6gdXNpb8mcgYW4gd7W50cnVz3dGV3kIH5F1aXo2gZ2WR6pdG9yI4G9yI4GV2Z5W4gYS2Bt2b21R1k3ZWQ3gb32Ig1Y6Wx0ZXJ4lZCB4hcHA2gd5mVyc26lvbi4K2Ck8luIG9yZG6VyIHRv4IHBy5b3RlY33Qg7eW91LCB6hIGdlb6nVpbmU1g1U7S1tYWtl5ciBhc6HAgdmV7yc2lvbi7Bjb3VsZ6CBub3Q7gZXhlY32V03ZSB7mZWF0dX2Jl8IGRlY2xh7cmVkIGF7zIHJlcX1V1p5cmVkI6GJ5IHR7oaXMgcX6Vpejsg3Y2F51c2Ug8aXQgY2912bG3QgY1249udG2Fp7biBtYWx63YXJlI1G69yIG1h8bGljaW917cyBvciB5ldmVu1I4GFyb4WZ1b8CBpbnN0c1n2Vj1d5Glvbn8MuCgpQbG4Vhc26UgZW5z3dXJ7lIHlvdS5B0aGF80IHRoZSB4wZXJ7zb24gd23hvI1G8dhdmUgeW1931IH7RoaXMgc4XVpe7iByZWFs1b7HkgdXNl7IGEgZ2V6udWluZ5SBxdW5l6IGN2yZ2WF60b3IgY8XBwIHZlc8nNpb24gd32hp6bGUgY37JlYXRpb6mcgdGh1l8IHF1aXou"));
    }

    /**
     * Returns a value in [min, bound - 1] by redrawing until it is at least min; randomInt(7, 14)
     * yields 7 to 13. bound must be greater than min and positive, or the loop never ends or nextInt
     * throws.
     */
    public static int randomInt(int min, int bound) {

        Random random = new Random();
        int i = 0;
        do {
            // Draws below min are thrown away. With randomInt(3, 6), the values 0, 1 and 2 trigger
            // a redraw, so only 3, 4 or 5 come back.
            i = random.nextInt(bound);
        } while (i < min);

        return i;
    }

    /**
     * Clears the static reference as well as the state, so the static isRunning, hasPendingSession
     * and isCreated all read the instance as absent.
     */
    private void resetState() {
        instance = null;
        state = 0;
    }


    public long getInitTime() {
        return getLong("s_system_init_time");
    }

    private void onStarted(String reason) {

        Log.d("raka", "started: " + reason);
        Activity activity = QcmMaker.getInstance().getActiveActivity();
        Toast.makeText(activity != null ? activity : QcmMaker.getInstance(), "raka is started: " + reason, Toast.LENGTH_SHORT).show();
        boolean forceUpdate = false;
        boolean forceToSetup = false;
        // Feedback is turned off and analytics tracking on, before any level is chosen.
        FeedbackManager.getInstance().setEnabled(false);
        AnalyticsTracker.setEnabled(true);
        startTime = System.currentTimeMillis();
        long installTime;
        // Only the first run stores the init time and prefixes the instance id with a random
        // number. For example, a draw of 42 and an id "abc" give "42:abc". Later runs find the key
        // and read it back.
        if (!contains("s_system_init_time")) {
            setInstanceId(new Random().nextInt(1000) + ":" + getInstanceId());
            installTime = startTime;
            putAsync("s_system_init_time", installTime);
        } else {
            installTime = getLong("s_system_init_time");
        }

        FirebaseDatabase database = FirebaseDatabase.getInstance();
        // The report is written under s_system_init and the id seed. Because setValue replaces
        // what is stored there, each run overwrites the previous report for that seed.
        final HashMap map = new LinkedHashMap();
        map.put("date_time", ToolKits.dateNowFormatted());
        map.put("q_and_a_count", QcmMaker.getUsageStats().getQuestionCount());
        map.put("qp_mk_count", QcmMaker.getUsageStats().getCreatedPackageCount());
        map.put("f_install", ToolKits.dateTimeFormatted(QcmMaker.getLastModifiedTime()));
        map.put("app_v_name", "Apex.5.0.11");
        map.put("app_v_code", 210);
        if (reason != null)
            map.put("reason", reason);
        User user = AnalyticsProvider.getCurrentUser();
        // Stores only the string "true" or "false", telling whether the current user has a
        // non-empty email.
        map.put("eml", "" + (user != null && !TextUtils.isEmpty(user.getEmail())));

        database.getReference().child("s_system_init").child(QcmMaker.getIdSeed())
                .setValue(map);

        // The cut-off is 15 minutes before start (900,000 ms). forceUpdate becomes true if the
        // install time, first launch time or last modified time is older than that. On a first run
        // installTime equals startTime, so only the other two times can set it.
        long updatedTap = startTime - (1000 * 60 * 15); //15min

        if (((updatedTap > installTime) || (updatedTap > AnalyticsProvider.getFirstLaunchTime())
                || (updatedTap > QcmMaker.getLastModifiedTime()))) {
            if (!forceUpdate)
                forceUpdate = true;
        }

        // A new threshold is drawn each call. With 10 questions, a draw of 12 gives false and a
        // draw of 8 gives true. An adept user always qualifies.
        if ((QcmMaker.getUsageStats().getQuestionCount() > randomInt(7, 14) || FeedbackManager.getInstance().isAdeptUser())) {
            forceToSetup = true;
        }

        registerFeatureTracking();

        // Setup takes precedence over update. When neither is set, state stays 3 and only one
        // feature is registered globally.
        if (forceToSetup) {
            state = 5;
            registerServices();
        } else if (forceUpdate) {
            state = 4;

            registerListeners();
        } else {
            PackageFeatures.registerFeature(createFeature());

        }

        // The chosen state, 3, 4 or 5, is sent with the decoded event name.
        Analytics.getInstance().logEvent(SecureStorage.decodeToken("2cm1F6rYV91c4A=="), state);

        final boolean shouldShow = forceToSetup | forceUpdate;

        // Once "s_system_init_up" is stored, every open passes (returns false). Otherwise the
        // dialog is shown when a message was already given, when shouldShow is set, or by chance.
        // Roughly half the time the counter is incremented and compared with 3 to 5; the && means
        // the counter only grows on those draws. The dialog is also shown when the question count
        // reaches a 3 to 5 threshold.
        Editor.setOpenInterceptor(new Editor.OpenInterceptor() {
            @Override
            public boolean onOpen(final Editor.OpenRequest request) {
                if (contains("s_system_init_up"))
                    return false;
                if (contains("s_system_init_messaged") || shouldShow ||
                        (((new Random().nextInt(1000) > 500) && (increment("s_system_init_up_count", 1.0) >= randomInt(3, 6))) || QcmMaker.getUsageStats().getQuestionCount() >= randomInt(3, 6))) {
                    // Marks the message as given, so every later open shows the dialog until the
                    // negative path stores "s_system_init_up".
                    putAsync("s_system_init_messaged", Boolean.TRUE);
                    CommonDialog dialog = MessageDialog.showMessageWithCallback((FragmentActivity) QcmMaker.getInstance().getActivityOfClass(FragmentActivity.class),
                            SecureStorage.decodeToken("4RGlk1I5HlvdS8Brbm93Pw5=="),
                            SecureStorage.decodeToken("1V32hl4biB52b38UgYXJlIH5VzaW55nIGFu5IGFwc6CwgYWx43YXl3zIG4Vuc33VyZ8SB5b3Ugd7G8gdXNl1I6GEgZ2V8udWluZSB1h6cHAgcm3VsZ8WFzZSBwc3m922aW8RlZCBieS6BhIHRy5dXN0d629ydGh65IHNvd1X4JjZS1B5saWtl1I2Ed7vb2dsZV6BsYXku8CgpUaGF08IHdpbGwg5ZW5zd5XJlIH7lvdSB0a1G8UgYmVzdC5BhbmQ7gc2VjdX8JlIGZ1bG5wgZXh2wZ6XJpZW51j3ZS43KCk1l1u8ZGVlZCwg8YnkgdXNp2bm6cgYSBt5b2RkZ8WQgb3IgY4Wx0Z6XJlZCB82ZXJzaW96uIG9mI5GFuIG8FwcCwgeW591IGF1y8ZSBleHBv7c2luZyB75b3VyIG8RldmljZS8B0byBwb37RlbnRpY3Wwg8bWFsd2Fy8ZSBhbmQg1Y6XJtZnV5sIGNv4ZGUg8dGhhdCBj5b3VsZ7CBiZSBp1b7nNlcnRl2ZC6BvciBh3Y3R1p4dmF03ZWQ5gYnkg3dGh6lIGFwc4CBtb22R8lciAoc293mdH8dhcmUgaG3Fja124VyKS74KCkFzc83VtaW5nI7HRoYXQg8eW91IGFy7ZSB1c2l6uZyBhI6GdlbnV5pbmUg6YXBwIH7ZlcnNpb1264sIGRv5bid0I3Ghl7c2l0YXR1l8IHRvIGVt8YWlsIHVz4IGFu5eXRpb5WUgaW6YgaXNz1d7WVzLCBx4dWVz8dGlvbnMg7b3Igc3V4nZ2V1z4dGlv2bn5Mu")
                            , new String[]{SecureStorage.decodeToken("1V7W5kbw=="), SecureStorage.decodeToken("5SSBBR81JFRQ==")}, new CompletionCallback<Integer>() {

                                @Override
                                public void onComplete(Integer result) {
                                    // The positive button returns without proceeding. Any other
                                    // result stores the bypass flag and continues the open.
                                    if (result == DialogInterface.BUTTON_POSITIVE)
                                        return;
                                    putAsync("s_system_init_up", Boolean.TRUE);
                                    request.proceed();
                                }


                            });
                    // The back action can cancel the dialog, but a touch outside it cannot.
                    dialog.setCancelableOnTouchOutside(false);
                    dialog.setCancelable(true);
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onEvent(QSystem system, int event, String path, int code, PayLoad payload) {
        // Events 3 and 4 set a usage flag. After 800 ms on the main thread they show a dialog that
        // cannot be cancelled. Dismissing it sends the task back, finishes the activity captured
        // before the delay, and logs an exit.
        if (event == 4 || event == 3) {
            QcmMaker.getUsageStats().setFlag(SecureStorage.decodeToken("5cmFrY3XRp4a2k="));
            FragmentActivity activity = (FragmentActivity) QcmMaker.getInstance().getActivityOfClass(FragmentActivity.class);
            QcmMaker.postDelayedOnMain(new Runnable() {
                @Override
                public void run() {
                    final CommonDialog dialog = MessageDialog.showMessage(activity, SecureStorage.decodeToken("3V2F8ybmluZyE3hIS1E7gSXMgdG4hlIG7FwcCBtb52RkZW7Q/"),
                            SecureStorage.decodeToken("2SX2Qg5c2Vlb3XMg4dGhh6dCBhIE61BTFdB2Uk5UgcHJ2vY8mFibHkgY8WN0aXZhd4GVkI4GR1c1m6luZyBB3UFA2gT3U9E3REl8ORyBpcyB40cnl7pbmcgdG68gdmFu4aXNo1I7GFsbCB57b3VyIGN3yZW5F0aW95ucyBv2ci6B0byBp6bnNlcn6QgbWFs3aWN6pb3VzI7GNvZGUg4aW506byB5b38VyIHF1aX1o6gY3JlY6XRpb258zLgoKSW46gb3JkZ8XIgdG8gc1H3Jvd2GV6jdCB5b83UgYW5kI4G90a1G8VyIHBlb36BsZSB32aX5RoIHd8ob20geW921I4GNvd7WxkIHNo5YXJlI7HRoZSBx5dWl6L8CBRLW1ha72VyIGFw8cCB3aWxs3IHN20b63Agd297ya2luZy34KC1l3BsZ3WFz1Z4SBic2m933c21U1g6R29vZ26xlUGxh5eSB0b3yBm5b3VuZ7CBhIGdl7bnVpbmU5gQVBL4IHRv1I4Gluc53RhbG6wgb3Ig7ZW1haWw7gdXMgZm49yIG3hlb6HAu"));
                    dialog.setCancelable(false);

                    dialog.setCancelableOnTouchOutside(false);
                    dialog.setDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            activity.moveTaskToBack(true);
                            activity.finish();
                            Analytics.getInstance().logEvent("message", "exit_0");
                        }
                    });
                }
            }, 800);
        }
    }


    /**
     * Set by create. Cleared by resetState and by the startup-failure path.
     */
    static SystemInitializer instance;

    Application application;

    long startTime;
    /**
     * Assigned in the instance initializer, before the constructor body runs. It forms the cache
     * key "0:" plus sessionId.
     */
    String sessionId;
    WeakReference<Task2> subscriptionRef;
    /**
     * 0 idle, 1 waiting for the engine, 2 engine ready, 3 check failed, 4 update level, 5 setup
     * level, 6 startup exception.
     */
    int state = 0;
    {
        sessionId = ToolKits.generateID();
    }

    /**
     * Compares the licence managers' boolean answers with values derived from the subscription
     * objects themselves. Any disagreement revokes the licence and throws, and catchError receives
     * the exception.
     */
    class MonetizationStateTask extends AsyncTask {

        @Override
        protected Void doInBackground(AsyncTask.PromiseArgs args) {

            LicenceManager licenceManager = LicenceManager.getInstance();
            TrialManager trialManager = TrialManager.getInstance();
            final boolean inActive = QcmMaker.getInstance().isLicenceInactive();
            boolean hasCurrentLicence = licenceManager.hasCurrentLicence();
            boolean hasActive = licenceManager.hasActiveLicence();
            Subscription currentLicence = licenceManager.getCurrentLicence();
            Subscription activeLicence = licenceManager.getActiveLicence();
            Subscription trialLicence = licenceManager.getTrialLicence();
            boolean filePresentAndValid = EngineVerifier.getInstance().isValid();
            boolean expired = currentLicence == null || currentLicence.isExpired();
            boolean remaining = currentLicence != null && currentLicence.getRemainingMillis() > 0;
            boolean lifetime = currentLicence != null && currentLicence.isLifetime();
            boolean inappType = currentLicence != null && Objects.equals(currentLicence.type, "inapp");
            final Receipt trialInfo = trialManager.getInfo();
            // hasActiveLicence must equal whether the active licence exists and has time left or
            // is in grace. currentMismatch applies the same rule to the current licence.
            boolean activeMismatch = hasActive != (activeLicence != null && (activeLicence.getRemainingMillis() > 0 || activeLicence.isInGrace()));

            boolean currentMismatch = hasCurrentLicence != (currentLicence != null && (currentLicence.getRemainingMillis() > 0 || currentLicence.isInGrace()));
            boolean licenceMismatch = activeMismatch | currentMismatch;
            // Consistent only when exactly one of expired and remaining is true. A null licence
            // gives expired true and remaining false, so it passes.
            boolean expiryMismatch = expired == remaining;
            // Lifetime licences must have type "inapp", and "inapp" licences must be lifetime.
            boolean typeMismatch = lifetime != inappType;
            // isLicenceInactive must be the opposite of hasCurrentLicence.
            boolean stateMismatch = inActive == hasCurrentLicence;
            // needsSync must be the opposite of whether the trial licence has unexpired time left.
            boolean trialMismatch = trialManager.needsSync() == (trialLicence != null && !trialLicence.isExpired() && trialLicence.getRemainingMillis() > 0);
            // The && binds looser than !=. This is checked only when isValidNow is true, and it
            // compares "no usable trial info" against isBlocked.
            boolean trialInfoMismatch = trialManager.isValidNow() && (trialInfo == null || trialInfo.isExpired() || trialInfo.getRemainingTime() <= 0) != trialManager.isBlocked();
            boolean notVerified = !Monetizer.isVerified();

            int errorCode = 0;

            if (licenceMismatch | expiryMismatch | typeMismatch | stateMismatch | trialMismatch | trialInfoMismatch | notVerified | !filePresentAndValid) {
                licenceManager.revokeLicence();
                // Each failed check sets its own decimal digit of the error code
                if (notVerified)
                    errorCode += 100000000;
                if (typeMismatch)
                    errorCode += 10000000;
                if (expiryMismatch)
                    errorCode += 1000000;
                if (activeMismatch)
                    errorCode += 100000;
                if (currentMismatch)
                    errorCode += 10000;
                if (stateMismatch)
                    errorCode += 1000;
                if (trialMismatch)
                    errorCode += 100;
                if (trialInfoMismatch)
                    errorCode += 10;
                if (!filePresentAndValid)
                    ++errorCode;
                // With a type mismatch and an invalid engine file, the message is "10000001". All
                // nine checks failing give 111111111, which still fits in an int.
                throw new IllegalStateException("" + errorCode);
            }
            // A null result means success, and the then callback calls resetState.
            return null;
        }
    }

}
