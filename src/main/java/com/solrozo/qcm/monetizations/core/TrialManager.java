/*
 * Keeps one trial receipt per instance id, loading it from local secure storage and synchronizing
 * it with a server, and reports trial state, remaining time and clock checks. initialize4 creates
 * the singleton and starts a PrepareTask. That task reads the stored receipt through
 * LocalInfoReader and, when the receipt is missing, fails the clock checks or is expired, runs a
 * sync task against the realtime database or an HTTP endpoint. Results flow through
 * onPrepareResult, which sets state and flag bits, and through notifyListeners to each
 * TrialListener. Tasks are cached in taskRunner under instance-scoped keys, so concurrent prepare
 * calls share one running task.
 */
package com.solrozo.qcm.monetizations.core;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import async.AsyncTask;
import async.ObjectCache;

import com.quasatro.core.interfaces.Provider;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import com.google.firebase.database.ValueEventListener;

import app.manager.ManagerBase;

import app.task.NetworkTask;

import app.promise.Task2;

import tasks.SimpleTask;

import app.cache.BackgroundTask;
import app.cache.DateFormatter;

public class TrialManager extends SecureStorage {
    /**
     * startTrial sets STATE_INITIAL and onPrepareResult moves to STATE_ACTIVE or STATE_FALLBACK;
     * before startTrial the field holds FLAGS_NONE (0).
     */
    public static int STATE_INITIAL = 1;
    public static int STATE_ACTIVE = 2;
    public static int STATE_FALLBACK = 3;

    /**
     * FLAG_CHECKED (6), FLAG_FAILED (10) and FLAG_FETCHED (18) all share the value 2, so a mask
     * test such as (x & FLAG_FETCHED) == FLAG_FETCHED needs both 2 and 16 set; FLAG_CHECKED alone
     * (6) does not pass it.
     */
    public static int FLAGS_NONE = 0, FLAG_PREPARING = 1, FLAG_CHECKED = 2 | 4, FLAG_FAILED = 2 | 8, FLAG_FETCHED = 2 | 16, FLAG_SYNCHRONIZED = 32, FLAG_RECOVERED = 64, FLAG_STARTED = 128;
    static TrialManager instance;
    Receipt info;
    ManagerBase taskRunner;
    ConcurrentLinkedQueue listeners;
    /**
     * state holds a STATE_ value and flags is the set returned by getFlags; pendingFlags is only
     * ever ORed into, so it gathers every outcome since the instance was created.
     */
    int state = FLAGS_NONE, flags = FLAGS_NONE, pendingFlags = FLAGS_NONE;

    private TrialManager(Context context) {
        super(context, "TrialManager");
        taskRunner = new ManagerBase("TrialManager");
        listeners = new ConcurrentLinkedQueue();
    }

    /**
     * Used on a freshly loaded receipt: refreshes its in-touch time and writes it back in the
     * background, but only when it passes the clock checks.
     */
    private void persistIfValid(Receipt additionalInfo) {
        if (additionalInfo != null && isValid(additionalInfo)) {
            additionalInfo.touch();
            postSave(additionalInfo);
        }
    }

    /**
     * The write runs as a taskRunner task, so callers don't wait on storage.
     */
    private void postSave(Object data) {
        taskRunner.run(new SimpleTask() {
            @Override
            protected Object doInBackground(AsyncTask.PromiseArgs promiseArgs) {
                logInfo(data);
                return null;
            }
        }, data);
    }

    /**
     * Stores the object's string form under Receipt.TAG, the key readLocalInfo parses; a null
     * object or a storage exception gives false.
     */
    private boolean logInfo(Object log) {
        if (log != null) {
            try {
                putSafe(Receipt.TAG, log.toString());
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * Cache keys combine purpose and instance id, e.g. "TrialManager:prepare:" followed by the id,
     * so repeated calls find the same running task.
     */
    private String taskKey(String k) {
        return "TrialManager:" + k + ":" + getInstanceId();
    }

    /**
     * Listeners run on the caller's thread in queue order; a null state is passed through
     * unchanged, as reset does.
     */
    private void notifyListeners(Receipt state) {
        if (!listeners.isEmpty()) {
            for (Object o : listeners)
                ((TrialListener) o).onInfo(state);
        }
    }

    /**
     * Returns a bit set of failed clock checks: 2 when the device clock is more than a day behind
     * the last known server time, 4 when it is before the receipt's last in-touch time, 0 when
     * both pass, -1 for no receipt. Example: last server time at day 10 and now at day 8.5 gives
     * 2. isValid accepts anything at or below 0, so -1 counts as valid there.
     */
    private int computeStatus(Receipt info) {
        if (info == null) return -1;
        long now = System.currentTimeMillis();
        boolean expiredOnLastSaving = now < info.getLastKnownServerTime() - TimeUnit.DAYS.toMillis(1);
        boolean expired = now < info.getLastInTouchTime();
        return (expired ? 4 : 0) | (expiredOnLastSaving ? 2 : 0);
    }

    public static TrialManager getInstance() {
        if (instance != null) return instance;
        else
            throw new IllegalStateException("TrialManager not yet initialized, you should call initialize(cotext) method first");
    }

    /**
     * Each call with a non-null context replaces the singleton. The provider's value, or 0 when
     * the provider or its value is null, goes to startTrial, which hands it to startPrepare as
     * preparation flags.
     */
    public static synchronized TrialManager initialize4(Context context, final String instanceId, Provider<TrialManager, Integer> durationProvider) {
        if (context != null)
            instance = new TrialManager(context);
        else throw new IllegalArgumentException("The given context can't be null");
        if (!TextUtils.isEmpty(instanceId)) {
            instance.assignInstanceId(instanceId, false);
        }
        Integer duration = durationProvider != null ? durationProvider.get(instance) : null;
        instance.startTrial(duration != null ? duration : 0);
        return instance;
    }

    /**
     * execute throws CacheException when a task is already cached under the key; the cached task
     * is then reused, and either way onPrepareResult is attached to run when it finishes.
     */
    private PrepareTask createPrepareTask(int flags) {
        final String k = taskKey("prepare");
        PrepareTask prepareTask;
        try {
            prepareTask = new PrepareTask();
            taskRunner.execute(k, prepareTask, flags);
        } catch (ObjectCache.CacheException e2) {
            prepareTask = taskRunner.getCache().get(k, PrepareTask.class);
        }
        if (prepareTask != null) {
            prepareTask.onFinally(given -> onPrepareResult((AsyncTask) given));
        }
        return prepareTask;
    }

    /**
     * Valid means no clock check failed (status 0) or no receipt at all (-1).
     */
    private boolean isValid(Receipt info) {
        return computeStatus(info) <= 0;
    }

    /**
     * Same test as isReady: true only after onPrepareResult has set ACTIVE or FALLBACK.
     */
    public static final boolean isActive() {
        if (instance != null && (instance.state == STATE_ACTIVE || instance.state == STATE_FALLBACK)) {
            return true;
        } else return false;
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    // The names other callers give the values above.

    /** The instance is there and its trial info was prepared (fetched or known to be missing). */
    public static boolean isReady() {
        return instance != null && (instance.state == STATE_ACTIVE || instance.state == STATE_FALLBACK);
    }

    public Receipt getReceipt() {
        return getInfo();
    }

    /** The id the trial is kept under: the trial info's instance id, else this storage's. */
    public String getSignature() {
        Receipt receipt = getInfo();
        return receipt != null && receipt.instanceId != null ? receipt.instanceId : getInstanceId();
    }

    /** The key of this user's trial entry on the trial server. */
    public String getUserKey() {
        return "std_" + getInstanceId();
    }

    /** The clock checks that failed (see getStatus): 2 clock behind the server, 4 clock set back. */
    public int getCorruptionFlags() {
        return getStatus();
    }

    public int getDisplayDays() {
        return getRemainingDays();
    }

    public long getRemainingTime() {
        return getRemainingMillis();
    }

    /** When the trial info was last fetched from the server (0: never). */
    public long getFetchTime() {
        Receipt receipt = getInfo();
        return receipt != null ? receipt.getLastKnownServerTime() : 0;
    }

    public long getServerTime() {
        return getLastTouchTime();
    }

    public boolean isTrialOver() {
        return isBlocked();
    }

    public Task2 refresh() {
        return prepare();
    }

    /**
     * Success makes the trial active and adds a flag for the receipt's source. A failure with code
     * -2 (no server entry and creation not allowed) counts as a completed fetch. Other failures
     * fall back only when the trial was not already active. Any other end, such as cancellation,
     * turns active when a fetch ever succeeded, else falls back.
     */
    private void onPrepareResult(AsyncTask given) {
        if (given.isSucceeded()) {
            state = STATE_ACTIVE;
            // XOR toggles the bits of FLAG_FAILED and FLAG_CHECKED, so the result depends on bits
            // already present: from flags 1, 1^10 gives 11, 11^6 gives 13, and OR 18 gives 31.
            flags = (flags ^ FLAG_FAILED) ^ FLAG_CHECKED;
            flags = flags | FLAG_FETCHED;
            pendingFlags |= FLAG_FETCHED;
            Receipt receipt = (Receipt) given.getResult();
            if (receipt != null && receipt.source == Receipt.ReceiptSource.SYNCHRONIZED) {
                flags = flags | FLAG_SYNCHRONIZED;
                pendingFlags |= FLAG_SYNCHRONIZED;
            } else if (receipt != null && receipt.source == Receipt.ReceiptSource.RECOVERED) {
                flags = flags | FLAG_RECOVERED;
                pendingFlags |= FLAG_RECOVERED;
            } else if (receipt != null && receipt.source == Receipt.ReceiptSource.STARTED) {
                flags = flags | FLAG_STARTED;
                pendingFlags |= FLAG_STARTED;
            }
        } else if (given.isFailed()) {
            TrialException error = (TrialException) given.getError();
            if (error.errorCode == -2) {
                state = STATE_ACTIVE;
                flags = (flags ^ FLAG_FAILED) ^ FLAG_CHECKED;
                flags = flags | FLAG_FETCHED;
                pendingFlags |= FLAG_FETCHED;
            } else {
                if (state != STATE_ACTIVE) {
                    state = STATE_FALLBACK;
                    flags = (flags ^ FLAG_CHECKED) | FLAG_FAILED;
                }
                pendingFlags |= FLAG_FAILED;
            }
        } else {
            if (state != STATE_ACTIVE) {
                state = wasFetched() ? STATE_ACTIVE : STATE_FALLBACK;
                flags = (flags ^ FLAG_FAILED) | FLAG_CHECKED;
            }
            pendingFlags |= FLAG_CHECKED;
        }

        // Since pendingFlags keeps earlier bits, once a fetch has succeeded every later result
        // rewrites this time; wasFetched only checks that the key exists.
        if ((pendingFlags & FLAG_FETCHED) == FLAG_FETCHED) {
            putAsync("last_successful_trial_info_fetching_time", System.currentTimeMillis());
        }
    }

    /**
     * Tests if a {@link Receipt} was successfully fetched before.
     *
     * @return true if a trial info was fetched, false otherwise.
     */
    public boolean wasFetched() {
        return contains("last_successful_trial_info_fetching_time");
    }

    private void setInfo(Receipt info) {
        this.info = info;
    }

    private void setInfoAndPersist(Receipt info) {
        this.info = info;
        postSave(info);
    }

    /**
     * Marks a preparation as pending, then either passes new flags to a cached PrepareTask
     * (ignored once it has started syncing) or creates one. Only a newly created task gets
     * notifyListeners attached, so callers joining a running task add no duplicate notifications.
     * The returned BackgroundTask wraps the shared task.
     */
    private Task2 startPrepare(int flags) {
        pendingFlags |= FLAG_PREPARING;
        Task2 task;
        String k = taskKey("prepare");
        PrepareTask prepareTask;
        if (taskRunner.getCache().contains(k)) {
            prepareTask = taskRunner.getCache().get(k, PrepareTask.class);
            if (prepareTask != null) prepareTask.setVariables(flags);
        } else {
            prepareTask = createPrepareTask(flags);
            prepareTask.then(given -> notifyListeners((Receipt) given));
        }
        task = new BackgroundTask(prepareTask);
        return task;
    }

    /**
     * Same cache pattern as createPrepareTask; the loaded receipt is only kept in memory here,
     * since persistAndLog already stored it.
     */
    private LocalInfoReader createLocaleReader() {
        String k = taskKey("read_locale");
        LocalInfoReader reader;
        try {
            reader = new LocalInfoReader();
            taskRunner.execute(k, reader);
        } catch (ObjectCache.CacheException e2) {
            reader = taskRunner.getCache().get(k, LocalInfoReader.class);
        }
        if (reader != null) {
            reader.then(given -> setInfo((Receipt) given));
        }
        return reader;
    }

    /**
     * Resets the state and starts preparing the trial info.
     *
     * @param flags the preparation flags.
     */
    void startTrial(int flags) {
        // Resetting state first keeps isActive and isReady false until onPrepareResult runs.
        this.state = STATE_INITIAL;
        this.flags |= TrialManager.FLAG_PREPARING;
        startPrepare(flags);
    }

    /**
     * Reset this trial to its initial state.
     *
     * @return true when done, false otherwise!
     */
    public boolean reset() {
        // Clears the memory copy and the stored entry and notifies listeners with null; the stored
        // fetch time stays, so wasFetched is unchanged.
        info = null;
        boolean done = putSafe(Receipt.TAG, null);
        notifyListeners(null);
        return done;
    }

    public long getLastTouchTime() {
        Receipt receipt = getInfo();
        // The receipt estimates the current server time; without one the device clock is used.
        if (receipt != null) return receipt.estimateCurrentServerTime();
        return System.currentTimeMillis();
    }

    /**
     * The trial status.
     *
     * @return -1 if the {@link Receipt} is not exist.
     */
    public int getStatus() {
        return computeStatus(getInfo());
    }

    /**
     * Retrieve the current trial information, reading it from local storage when not yet loaded.
     *
     * @return the trial info.
     */
    public Receipt getInfo() {
        // Lazy load: the first call reads storage and, when the receipt passes the clock checks,
        // touches and saves it in the background. A receipt for another instance id, or any
        // exception, gives null, and null is not kept, so later calls read storage again.
        try {
            if (info != null) return info;
            info = readLocalInfo();
            persistIfValid(info);
            return info;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private Receipt readLocalInfo() {
        Receipt receipt = Receipt.fromJsonWithSource(getString2(Receipt.TAG), Receipt.ReceiptSource.LOCAL);
        if (receipt != null) {
            // Receipts stored without an instance id or for a different one are discarded, so a
            // changed id never reuses another trial.
            if (receipt.instanceId == null || !Objects.equals(receipt.instanceId, getInstanceId())) {
                receipt = null;
            }
        }
        return receipt;
    }

    public int getFlags() {
        return this.flags;
    }

    public int getRemainingDays() {
        // Reports 0 whenever a sync is needed, even if the receipt's end is still ahead.
        if (needsSync()) return 0;
        Receipt receipt = getInfo();
        if (receipt != null) {
            long diff = receipt.getTrialEndTime() - System.currentTimeMillis();
            if (diff <= 0) return 0;
            // Whole hours are rounded to days: 36 hours gives 1.5, rounded to 2, while 35 hours
            // gives about 1.46, rounded to 1; minutes beyond the last full hour are dropped first.
            diff = TimeUnit.HOURS.convert(diff, TimeUnit.MILLISECONDS);
            return Math.round((int) diff / 24f);
        }
        return 0;
    }

    public long getRemainingMillis() {
        if (needsSync()) return 0;
        Receipt receipt = getInfo();
        if (receipt != null) {
            // Can be negative once the trial end has passed, unlike getRemainingDays, which stops
            // at 0.
            long diff = receipt.getTrialEndTime() - System.currentTimeMillis();
            return diff;
        }
        return 0;
    }

    public int getState() {
        return state;
    }

    public int getDurationDays() {
        long value = getDurationMillis();
        if (value <= 0) return 0;
        // Rounds to the nearest day: 7 days 10 hours gives 7, 7 days 12 hours gives 8.
        return (int) Math.round(((double) value) / TimeUnit.DAYS.toMillis(1));
    }

    public long getDurationMillis() {
        // Without a receipt both end and start fall back to the current time, so this is about 0.
        return getExpirationTime() - getStartTime();
    }

    public long getExpirationTime() {
        Receipt receipt = getInfo();
        if (receipt != null) {
            return receipt.getTrialEndTime();
        }
        return System.currentTimeMillis();
    }

    public long getStartTime() {
        Receipt receipt = getInfo();
        if (receipt != null) {
            return receipt.getCreatedTime();
        }
        return System.currentTimeMillis();
    }

    public boolean isValidNow() {
        return isValid(getInfo());
    }

    public boolean isBlocked() {
        Receipt info = getInfo();
        // Blocked when there is no receipt or a clock check failed; otherwise the receipt's own
        // expiry decides.
        if (info != null && isValid(info)) {
            return info.isExpired();
        } else return true;
    }

    public boolean needsSync() {
        // Reads the field directly rather than getInfo, so it is true until something has loaded
        // the receipt into memory. It is also true when the last or estimated server time is past
        // the trial end, or a clock check fails.
        return info == null || info.getLastKnownServerTime() > getExpirationTime() || !isValidNow() || getLastTouchTime() > getExpirationTime();
    }

    public boolean hasInfo() {
        return getInfo() != null;
    }

    /**
     * Add a trial info listener to get notified when we have a {@link Receipt}.
     *
     * @param listener the trial info listener to add.
     */
    public boolean addListener(TrialListener listener) {
        return addListener(listener, -1);
    }

    /**
     * Add a trial info listener to get notified when we have a {@link Receipt}.
     *
     * @param listener the trial info listener to add.
     * @param index    the index at which we should put the listener.
     */
    public boolean addListener(TrialListener listener, int index) {
        // The one-argument form passes index -1; TrialBootstrap passes 0.
        return DateFormatter.addUnique(listeners, listener, true, index);
    }

    public boolean removeListener(TrialListener listener) {
        return listeners.remove(listener);
    }

    /**
     * Prepare the trial info, reading it from local storage or synchronizing it.
     * Listeners added by {@link #addListener(TrialListener)} get notified when the info is available.
     *
     * @return a {@link Task2} that traces the preparation state.
     */
    public Task2 prepare() {
        return prepare(0);
    }

    public Task2 prepareForced() {
        // Flags 3 include 1, letting a missing local receipt fall back to a synced one relabelled
        // RECOVERED, and 1 and 2 together, letting SyncTask create a server entry when none
        // exists; prepare() passes 0, allowing neither.
        return startPrepare(3);
    }

    public Task2 prepare(int flags) {
        return startPrepare(flags);
    }

    public void clear() {
        // Wipes every stored preference, including the fetch time read by wasFetched, without
        // notifying listeners.
        getPrefs().clear();
        info = null;
    }

    /**
     * Picks SyncTask or RemoteSyncTask by comparing today with a fixed calendar date. Arguments
     * are the instance id then the flags, at indices 0 and 1. A new task saves its result in
     * memory and storage; a task already cached under the key is returned without that handler.
     */
    public AsyncTask newSyncTask(int flags) {
        final String k = taskKey("synchronize");
        AsyncTask task;
        try {

            if (new Date().after(new GregorianCalendar(2021, 2, 14).getTime()))
                task = new SyncTask();
            else task = new RemoteSyncTask();
            taskRunner.execute(k, task, getInstanceId(), flags);
            task.then(given -> setInfoAndPersist((Receipt) given));
        } catch (ObjectCache.CacheException e2) {
            task = taskRunner.getCache().get(k);
        }

        return task;
    }

    public interface TrialListener {
        void onInfo(Receipt info);
    }

    public class LocalInfoReader extends SimpleTask {
        @Override
        protected Receipt doInBackground(AsyncTask.PromiseArgs promiseArgs) throws Exception {
            getInstanceId();
            Receipt info = readLocalInfo();
            // The 404 TrialException sends PrepareTask to onReadFailed.
            if (info == null) {
                throw new TrialException("Info data not found, may be it was not fetched first.", 404);
            } else {
                // Touches and stores the receipt right here on the background thread when it
                // passes the clock checks.
                persistAndLog(info);
                return info;
            }
        }
    }

    private boolean persistAndLog(Receipt info) {
        if (info != null && isValid(info)) {
            info.touch();
            return logInfo(info);
        }
        return false;
    }

    /**
     * Runs one preparation: reads the stored receipt and syncs when it is unusable. flags come
     * from the first execute argument and can be replaced by later startPrepare calls until a sync
     * has started.
     */
    private class PrepareTask extends AsyncTask {
        Integer flags;
        boolean fallback = false;
        private boolean started = false;

        @Override
        protected void execute(AsyncTask.PromiseArgs promiseArgs) {
            flags = promiseArgs.getInt(0);
            // The local read's outcomes are routed: a receipt to onInfo, an error to onReadFailed,
            // cancellation to onDone.
            createLocaleReader().then(given -> onInfo((Receipt) given)).catchError(given -> onReadFailed((Throwable) given)).whenCancelled(given -> onDone((Void) given));
        }

        @Override
        protected void onVariables(AsyncTask.PromiseArgs update) {
            if (!started && update.has(0)) {
                flags = update.getInt(0);
            }
        }

        private void onCancel(Object o) {
            cancel();
        }

        private void onInfo(Receipt info) {
            // A missing, clock-failed or expired receipt triggers a sync whose result becomes this
            // task's result unchanged.
            if (info == null || !isValid(info) || info.isExpired()) {
                fallback = true;
                startSync(flags);
            } else notifySuccess(info);
        }

        private void onReadFailed(Throwable e) {
            // Flag 1 lets the synchronization fall back to a recovered trial info.
            if ((flags & 1) == 1) startSyncWith(flags, Receipt.ReceiptSource.RECOVERED);
            else notifyError(e);
        }

        private void onDone(Void d) {
            cancel();
        }

        private AsyncTask startSync(int flags) {
            return startSyncWith(flags, null);
        }

        private AsyncTask startSyncWith(int flags, Receipt.ReceiptSource fallback) {
            // Set before the sync starts so onVariables stops replacing flags mid-sync.
            started = true;
            return newSyncTask(flags)
                    .then(given -> {
                        if (fallback != null) onSyncedInfo(fallback, (Receipt) given);
                        else forwardResult(this, given);
                    })
                    .catchError(given -> forwardToError(this, (Throwable) given))
                    .catchFailure(given -> forwardToFail(this, (Throwable) given))
                    .whenCancelled(o -> onCancel(o));
        }

        private void onSyncedInfo(Receipt.ReceiptSource fallback, Receipt given) {
            final Receipt saveable;
            // Only SYNCHRONIZED or UNKNOWN receipts take the fallback source, RECOVERED here,
            // which TrialBootstrap turns into a trial licence; STARTED and other sources keep
            // theirs.
            if (given.source == Receipt.ReceiptSource.SYNCHRONIZED || given.source == Receipt.ReceiptSource.UNKNOWN) {
                saveable = new Receipt(given, fallback);
            } else saveable = given;
            notifySuccess(saveable);
        }

        private static void forwardToError(PrepareTask self, Throwable given) {
            self.notifyError(given);
        }

        private static void forwardToFail(PrepareTask self, Throwable given) {
            self.notifyFailed(given);
        }

        private static void forwardResult(PrepareTask self, Object given) {
            self.notifySuccess(given);
        }
    }

    public class RemoteSyncTask extends NetworkTask {
        String url = "https://sync.example/trialInfosynchonization";

        @Override
        protected void configure(okhttp3.OkHttpClient.Builder builder, AsyncTask.PromiseArgs promiseArgs) {
            // The connection timeout is raised to 60 seconds before the base configuration runs.
            builder.connectTimeout(60, TimeUnit.SECONDS);
            super.configure(builder, promiseArgs);
        }

        @Override
        protected void configureRequest(okhttp3.Request.Builder builder, AsyncTask.PromiseArgs args) {
            String instanceId = args.getString(0);
            // A GET carrying the device time, instance id, a fixed version code and the Android
            // SDK level as query parameters.
            builder.url(okhttp3.HttpUrl.get(url)
                    .newBuilder()
                    .addQueryParameter("currentTime", System.currentTimeMillis() + "")
                    .addQueryParameter("instanceId", instanceId)
                    .addQueryParameter("versionCode", "210")
                    .addQueryParameter("sdk", Build.VERSION.SDK_INT + "")
                    .build()).get();
        }

        @Override
        protected Receipt extractResult(okhttp3.Response response) {
            // The body is read as UTF-8 text and parsed as receipt JSON.
            return Receipt.fromJson(io.TextStreams.read(response.body().byteStream(), "UTF-8"));
        }

        @Override
        protected TrialException extractError(okhttp3.Response response) {
            // The HTTP status code becomes the error code.
            return new TrialException(response.message(), response.code());
        }
    }

    /**
     * Reads the user's entry from the realtime database once, adds timestamps and any missing
     * trial settings from remote config, writes it back and returns the receipt.
     */
    public class SyncTask extends AsyncTask {
        com.google.firebase.database.DatabaseReference dbRef;
        com.google.firebase.database.FirebaseDatabase database;
        com.google.firebase.remoteconfig.FirebaseRemoteConfig remoteConfig;
        Runnable readDatabase;
        Runnable readRemoteConfig;

        @Override
        protected void execute(AsyncTask.PromiseArgs promiseArgs) {
            String instanceId = promiseArgs.getString(0);
            int syncFags = promiseArgs.getInt(1);
            com.google.firebase.FirebaseApp fApp = com.google.firebase.FirebaseApp.getInstance();
            database = com.google.firebase.database.FirebaseDatabase.getInstance(fApp);
            remoteConfig = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance(fApp);

            ValueEventListener dbListener = new ValueEventListener() {
                @Override
                public void onCancelled(com.google.firebase.database.DatabaseError error) {
                    SyncTask.this.notifyFailed(new TrialException(error.getMessage(), error.getCode()));
                }

                @Override
                public void onDataChange(com.google.firebase.database.DataSnapshot snapshot) {
                    onDatabaseSnapshot(snapshot, syncFags);
                }
            };
            // The child key is std_ plus the instance id, the same form getUserKey returns.
            dbRef = database.getReference(base64Decode("")).child("std_" + instanceId);
            dbRef.addListenerForSingleValueEvent(dbListener);

            // After 15 seconds the single-value listener is removed and the task errors with a
            // TimeoutException.
            postDelayedTask(() -> onTimeout(dbListener), 15 * 1000l);
        }

        void onDatabaseSnapshot(com.google.firebase.database.DataSnapshot snapshot, int flags) {
            // LinkedHashMap keeps the insertion order of the entry that is written back.
            HashMap entry = new LinkedHashMap();
            boolean toCreate = false;
            // Server time comes from the database connection's estimate of the server clock.
            long serverTime = database.getReference().getRepo().getServerTime();
            if (!snapshot.exists()) {
                // A missing entry is created only when flags include both 1 and 2; otherwise the
                // -2 error tells onPrepareResult no server trial exists yet. Example: flags 1
                // gives 1 & 3 = 1, so the task fails with -2.
                if ((flags & 3) != 3) {
                    notifyFailed(new TrialException("The trial is not yet started or was not found on the trial server repository. The trial data synchronization will not complete.", -2));
                    return;
                }
                entry.put(base64Decode(""), TrialManager.this.getInstanceId());
                entry.put(base64Decode(""), serverTime);
                entry.put(base64Decode(""), System.currentTimeMillis());
                toCreate = true;
            } else {
                Map d = (Map) snapshot.getValue();
                if (d != null) entry.putAll(d);
            }

            entry.put(base64Decode(""), System.currentTimeMillis());

            // The receipt is parsed from this copy, so values added to entry afterwards go to the
            // database but not into the receipt.
            final HashMap map = new LinkedHashMap(entry);
            map.put(base64Decode(""), serverTime);

            final Receipt receipt = Receipt.fromJsonWithFlags(new com.google.gson.Gson().toJson(map),
                    toCreate ? Receipt.ReceiptSource.STARTED : Receipt.ReceiptSource.SYNCHRONIZED, flags);

            entry.put(base64Decode(""), 210);
            entry.put(base64Decode(""), receipt.lastInTouchTimeMillis);
            entry.put("sdk", Build.VERSION.SDK_INT);

            readDatabase = new Runnable() {
                @Override
                public void run() {
                    // Writes the whole entry; the completion callback decides the next step.
                    dbRef.setValue(entry, (error, ref) -> handleDbResult(receipt, error, ref));
                }

                private void handleDbResult(Receipt receipt, com.google.firebase.database.DatabaseError error, com.google.firebase.database.DatabaseReference ref) {
                    if (error != null) {
                        // isRunning stops a task that already ended, for instance by timeout, from
                        // being notified again.
                        if (isRunning())
                            notifyFailed(new TrialException(error.getMessage(), error.getCode()));
                    } else {
                        if (isRunning()) {
                            // A receipt with both a positive duration and a positive refresh
                            // interval completes the task; otherwise remote config fills them and
                            // the entry is written again.
                            if (receipt.trialDurationDays > 0 && receipt.refreshIntervalMillis > 0) {
                                notifySuccess(receipt);
                            } else readRemoteConfig.run();
                        }
                    }
                }
            };
            readRemoteConfig = new Runnable() {
                @Override
                public void run() {
                    remoteConfig.fetchAndActivate().addOnFailureListener(e -> onConfigFailure(e)).addOnSuccessListener(aBoolean -> onConfigFetched(receipt, entry, aBoolean));
                }

                private void onConfigFetched(Receipt receipt, HashMap entry, Boolean aBoolean) {
                    // Only values at or below 0 are taken from remote config; the duration also
                    // goes into the entry so the next write stores it.
                    if (receipt.trialDurationDays <= 0) {
                        int days = (int) remoteConfig.getLong(base64Decode(""));
                        receipt.trialDurationDays = days;
                        entry.put(base64Decode(""), days);
                    }
                    if (receipt.refreshIntervalMillis <= 0)
                        receipt.refreshIntervalMillis = remoteConfig.getLong(base64Decode(""));
                    // Writes the entry again, now with the filled settings.
                    readDatabase.run();
                }

                private void onConfigFailure(Exception e) {
                    if (isRunning())
                        notifyFailed(new TrialException(e.getMessage(), 500, e));
                }
            };
            // A new entry fetches remote config before its first write; an existing one is written
            // first and reads config only when settings are missing.
            if (toCreate)
                readRemoteConfig.run();
            else readDatabase.run();
        }

        private void onTimeout(ValueEventListener dbListener) {
            dbRef.removeEventListener(dbListener);
            notifyError(new TimeoutException("The process took too long to complete"));
        }
    }

    public static class TrialException extends Exception {
        /**
         * Codes used here: -2 no server entry, 404 no local receipt, 500 remote config failure,
         * plus HTTP status codes and database error codes.
         */
        public final int errorCode;

        public TrialException(String message, int errorCode) {
            this(message, errorCode, null);
        }

        public TrialException(String message, int errorCode, Throwable cause) {
            super(message, cause);
            this.errorCode = errorCode;
        }
    }

    /** The id of the trial (the instance it was started for); null before any trial. */
    public String getTrialId() {
        // Uses only the receipt's own instance id, unlike getSignature, which falls back to the
        // storage's id.
        Receipt info = getInfo();
        return info != null ? info.instanceId : null;
    }

    public boolean isTrialExpired() {
        Receipt info = getInfo();
        // False when there is no receipt, whereas isBlocked is true in that case.
        return info != null && info.isExpired();
    }
}
