package com.android.qmaker.core.app.editor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.android.qmaker.exercise.activities.ExerciseActivity;
import com.android.quasatro.exercise.activities.QuizActivity;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.io.QPackage;

import java.util.ArrayList;
import java.util.List;

import app.cache.BackgroundTask;
import app.cache.DateFormatter;
import app.cache.DeferredPromise;
import app.promise.Formatter;
import async.AsyncTask;
import services.PlayerPreferences;

/**
 * Opens a package for playing (ExerciseActivity by default, or the player class given) or, in
 * {@link Mode#PREVIEWER}, on the previewer (PreviewerActivity). start() resolves the package (read
 * from its uri in the background when only the uri is given), builds the screen's intent (data =
 * the package uri; extras: the caller's, the play bundle as "quasatro_test_extra_bundle", the
 * reader name as "readerName", the user password), asks the launch handler (which may take the
 * launch over and call proceed() later), starts the screen and tells the listeners. A
 * {@link Callback} is told the steps, and gets the intent once the screen is started (its caller,
 * CPSXReaderActivity, then only finishes). The returned promise resolves with the intent.
 */
public class PlayFlow {
    public static final String PLAYER_ACTIVITY = "com.android.qmaker.exercise.activities.ExerciseActivity";
    public static final String PREVIEWER_ACTIVITY = "com.solrozo.qcm.activities.PreviewerActivity";
    static LaunchHandler launchHandler;

    QPackage qPackage;
    Uri uri;
    Bundle extras;
    com.quasatro.core.utils.Bundle playBundle;
    Formatter nameProvider;
    Class activityClass;
    Mode mode = Mode.PLAYER;
    Context context;
    Callback callback;
    LaunchPromise promise;
    final List<Listener> listeners = new ArrayList<>();
    final List<LaunchListener> launchListeners = new ArrayList<>();
    final List<LaunchCallback> launchCallbacks = new ArrayList<>();
    final List<ErrorListener> errorListeners = new ArrayList<>();

    public enum Mode {PLAYER, PREVIEWER}

    public enum Target {PLAYER, PREVIEWER}

    /** The step a launch failed at. */
    public enum LaunchError {RESOLVE, BUILD, LAUNCH}

    /** The application-wide launch handler, asked before any play screen starts. */
    public static void setLaunchHandler(LaunchHandler handler) {
        launchHandler = handler;
    }

    public static LaunchHandler getLaunchHandler() {
        return launchHandler;
    }

    // ---- what ----

    public PlayFlow setPackage(QPackage qPackage) {
        this.qPackage = qPackage;
        this.uri = qPackage != null && qPackage.getUriString() != null ? Uri.parse(qPackage.getUriString()) : null;
        return this;
    }

    public PlayFlow withPackage(QPackage qPackage) {
        return setPackage(qPackage);
    }

    public PlayFlow packageType(QPackage qPackage) {
        return setPackage(qPackage);
    }

    public PlayFlow prepare(QPackage qPackage) {
        return setPackage(qPackage);
    }

    public PlayFlow setUri(Uri uri) {
        this.qPackage = null;
        this.uri = uri;
        return this;
    }

    public PlayFlow uri(Uri uri) {
        return setUri(uri);
    }

    public PlayFlow withUri(Uri uri) {
        return setUri(uri);
    }

    public PlayFlow setQuizUri(String uri) {
        return setUri(uri != null ? Uri.parse(uri) : null);
    }

    public QPackage getQPackage() {
        return qPackage;
    }

    public Uri getUri() {
        return uri;
    }

    // ---- where ----

    public PlayFlow setActivity(Class activityClass) {
        this.activityClass = activityClass;
        return this;
    }

    public PlayFlow activity(Class activityClass) {
        return setActivity(activityClass);
    }

    public PlayFlow setActivityClass(Class activityClass) {
        return setActivity(activityClass);
    }

    public PlayFlow playerActivity(Class activityClass) {
        return setActivity(activityClass);
    }

    public PlayFlow toActivity(Class activityClass) {
        return setActivity(activityClass);
    }

    public PlayFlow setMode(Mode mode) {
        this.mode = mode != null ? mode : Mode.PLAYER;
        return this;
    }

    public PlayFlow target(Target target) {
        return setMode(target == Target.PREVIEWER ? Mode.PREVIEWER : Mode.PLAYER);
    }

    public Mode getMode() {
        return mode;
    }

    // ---- how ----

    public PlayFlow setExtras(Bundle extras) {
        this.extras = extras;
        return this;
    }

    /** Values handed to the test (copied into it by the player). */
    public PlayFlow setPlayBundle(com.quasatro.core.utils.Bundle bundle) {
        this.playBundle = bundle;
        return this;
    }

    /** Gives the reader's name from the package. */
    public PlayFlow setNameProvider(Formatter provider) {
        this.nameProvider = provider;
        return this;
    }

    public PlayFlow addListener(Listener listener) {
        if (listener != null)
            listeners.add(listener);
        return this;
    }

    public PlayFlow listener(Listener listener) {
        return addListener(listener);
    }

    public PlayFlow onLaunch(LaunchListener listener) {
        if (listener != null)
            launchListeners.add(listener);
        return this;
    }

    public PlayFlow withListener(LaunchListener listener) {
        return onLaunch(listener);
    }

    public PlayFlow setLaunchCallback(LaunchCallback callback) {
        if (callback != null)
            launchCallbacks.add(callback);
        return this;
    }

    public PlayFlow onError(ErrorListener listener) {
        if (listener != null)
            errorListeners.add(listener);
        return this;
    }

    // ---- start ----

    public LaunchPromise launch(Activity activity) {
        return start(activity);
    }

    /** Starts the flow on the next main-loop turn (listeners added right after still hear it). */
    public LaunchPromise start(Context context) {
        if (promise != null)
            return promise;
        this.context = context;
        promise = new LaunchPromise();
        if (callback != null)
            callback.onStarted();
        new Handler(Looper.getMainLooper()).post(this::resolve);
        return promise;
    }

    /** Like start(context), telling the callback the steps and the started intent. */
    public LaunchPromise start(Activity activity, Callback callback) {
        this.callback = callback;
        return start(activity);
    }

    void resolve() {
        if (promise.isSettled())
            return;
        if (qPackage != null) {
            onResolved(qPackage);
            return;
        }
        if (uri == null) {
            fail(LaunchError.RESOLVE, new IllegalArgumentException("No package to play"));
            return;
        }
        final String source = uri.toString();
        BackgroundTask.start(new AsyncTask<QPackage>() {
            @Override
            protected QPackage doInBackground(PromiseArgs variables) {
                return Quasatro.read(source);
            }
        }).onSuccess(p -> onResolved((QPackage) p))
                .onError(e -> fail(LaunchError.RESOLVE, (Throwable) e));
    }

    void onResolved(QPackage resolved) {
        if (promise.isSettled())
            return;
        qPackage = resolved;
        if (callback != null)
            callback.onProgress(50);
        Intent intent;
        try {
            intent = buildIntent();
        } catch (RuntimeException e) {
            fail(LaunchError.BUILD, e);
            return;
        }
        LaunchEvent request = new LaunchEvent(this, intent);
        LaunchHandler handler = launchHandler;
        if (handler != null && handler.onLaunch(request)) {
            request.waiting = true;
            return;
        }
        launch(request);
    }

    Intent buildIntent() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (activityClass != null)
            intent.setClass(context, activityClass);
        else
            intent.setClassName(context, mode == Mode.PREVIEWER ? PREVIEWER_ACTIVITY : PLAYER_ACTIVITY);
        String source = qPackage != null && qPackage.getUriString() != null ? qPackage.getUriString() : uri.toString();
        intent.setData(Uri.parse(source));
        if (mode == Mode.PLAYER)
            putPlayerSettings(intent);
        if (extras != null)
            intent.putExtras(extras);
        if (playBundle != null)
            intent.putExtra("quasatro_test_extra_bundle", DateFormatter.toAndroidBundle(playBundle));
        if (nameProvider != null)
            intent.putExtra("readerName", nameProvider.format(qPackage));
        if (qPackage != null && qPackage.getSummary() != null && !intent.hasExtra("userPassword")) {
            QSummary.Config config = qPackage.getSummary().getConfig();
            if (config != null && config.getUserPassword() != null)
                intent.putExtra("userPassword", config.getUserPassword());
        }
        return intent;
    }

    /**
     * The player settings as the settings page stores them (PlayerPreferences), under the extras
     * the player reads: text sizes, auto swipe (off: -1), answer auto submission and gestures. The
     * caller's extras, put after, may override them.
     */
    void putPlayerSettings(Intent intent) {
        PlayerPreferences preferences = PlayerPreferences.getInstance();
        ExerciseActivity.TextSizes sizes = preferences.getQuizTextSizes(context);
        intent.putExtra(ExerciseActivity.ThemeStyle.KEY_MINIMUM_QUESTION_TEXT_SIZE, sizes.getMinQuestionTextSize(0).floatValue());
        intent.putExtra(ExerciseActivity.ThemeStyle.KEY_MAXIMUM_QUESTION_TEXT_SIZE, sizes.getMaxQuestionTextSize(0).floatValue());
        intent.putExtra(ExerciseActivity.ThemeStyle.KEY_ANSWER_PROPOSALS_TEXT_SIZE, sizes.getAnswerProposalsTextSize(0).floatValue());
        intent.putExtra(ExerciseActivity.ThemeStyle.KEY_COMMENTS_TEXT_SIZE, sizes.getCommentTextSize(0).floatValue());
        QuizActivity.QuizPlaybackOptions options = preferences.getPlaybackOptions();
        if (!options.isPageAutoSwipe())
            intent.putExtra(QuizActivity.QuizSettings.AUTO_SWIPING_KEY, -1);
        intent.putExtra(QuizActivity.QuizSettings.ANSWER_AUTO_SUBMIT_KEY, options.isAnswerAutoSubmission());
        intent.putExtra(QuizActivity.QuizSettings.TOUCH_TO_PAUSE_KEY, options.isAutoSwipePausedOnTouch());
        intent.putExtra(QuizActivity.QuizSettings.SWIPE_TO_NEXT_KEY, options.isSwipeToMoveNext());
    }

    void launch(LaunchEvent request) {
        if (promise.isSettled())
            return;
        Intent intent = request.getIntent();
        try {
            if (!(context instanceof Activity))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (RuntimeException e) {
            fail(LaunchError.LAUNCH, e);
            return;
        }
        if (callback != null) {
            callback.onProgress(100);
            callback.onSuccess(intent);
        }
        request.result = new LaunchResult(intent);
        promise.resolve(intent);
        notifyLaunched(request);
        launch.LaunchInterceptor.dispatch(request);
    }

    void notifyLaunched(LaunchEvent event) {
        for (Listener l : new ArrayList<>(listeners))
            if (l.onLaunch(event))
                return;
        for (LaunchListener l : new ArrayList<>(launchListeners))
            if (l.onLaunch(event))
                return;
        for (LaunchCallback l : new ArrayList<>(launchCallbacks))
            if (l.onLaunch(event))
                return;
    }

    void fail(LaunchError step, Throwable error) {
        if (promise.isSettled())
            return;
        for (ErrorListener l : new ArrayList<>(errorListeners))
            if (l.onError(step, error))
                break;
        if (callback != null) {
            if (step == LaunchError.RESOLVE)
                callback.onError(error);
            else
                callback.onFailure(error);
        }
        promise.reject(error);
    }

    void cancel() {
        if (promise == null || promise.isSettled())
            return;
        promise.cancel();
        if (callback != null)
            callback.onCanceled();
    }

    // ---- types ----

    /** The promise of a flow's launch (resolved with the intent). */
    public static class LaunchPromise extends DeferredPromise<Intent> {
        @Override
        public LaunchPromise onFailure(TaskHost host) {
            onError(host);
            return this;
        }
    }

    /** A launch about to start: its source flow and intent; a handler that took it over calls proceed(). */
    public static class LaunchRequest {
        final PlayFlow source;
        final Intent intent;
        boolean waiting;
        LaunchResult result;

        LaunchRequest(PlayFlow source, Intent intent) {
            this.source = source;
            this.intent = intent;
        }

        public PlayFlow getSource() {
            return source;
        }

        public Intent getIntent() {
            return intent;
        }

        /** The package launched. */
        public QPackage getContent() {
            return source.getQPackage();
        }

        public void proceed() {
            if (!waiting)
                return;
            waiting = false;
            source.launch((LaunchEvent) this);
        }

        public void cancel() {
            waiting = false;
            source.cancel();
        }

        /** The launch's result once started (null before). */
        public LaunchResult getResult() {
            return result;
        }
    }

    public static class LaunchInfo extends LaunchRequest {
        LaunchInfo(PlayFlow source, Intent intent) {
            super(source, intent);
        }
    }

    public static class LaunchEvent extends LaunchInfo {
        LaunchEvent(PlayFlow source, Intent intent) {
            super(source, intent);
        }
    }

    public static class LaunchResult {
        final Intent intent;

        LaunchResult(Intent intent) {
            this.intent = intent;
        }

        /** The intent the screen was started with. */
        public Intent getResult() {
            return intent;
        }

        public Intent getIntent() {
            return intent;
        }
    }

    public interface LaunchHandler {
        /** @return true to take the launch over (then call request.proceed() or cancel()). */
        boolean onLaunch(LaunchRequest request);
    }

    /** Told once the screen has started; true stops telling the later listeners. */
    public interface Listener {
        boolean onLaunch(LaunchRequest request);
    }

    public interface LaunchListener {
        boolean onLaunch(LaunchEvent event);
    }

    public interface LaunchCallback {
        boolean onLaunch(LaunchInfo info);
    }

    public interface ErrorListener {
        /** @return true when handled (the later error listeners are not told). */
        boolean onError(LaunchError step, Throwable error);
    }

    /** Told the steps of the flow; onSuccess gets the intent of the started screen. */
    public interface Callback {
        void onError(Throwable error);

        void onStarted();

        void onCanceled();

        void onProgress(int progress);

        void onSuccess(Object intent);

        void onFailure(Throwable error);
    }
}
