package com.android.qmaker.core.app.editor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.Author;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QPackageImpl;
import com.quasatro.core.security.SecurityManager;

import java.util.ArrayList;
import java.util.List;

import app.cache.DeferredPromise;
import app.dialog.CommonDialog;
import app.core.AnalyticsProvider;
import app.promise.Task2;

/**
 * Opens a package on an editing screen. A launch builds the screen's intent (data = the package
 * uri; extras userPassword, ownerPassword, editor_author, snapshot_shooter_id,
 * restore_from_snapshot_if_exists and the caller's extras), then goes through these steps, each of
 * which may take the launch over (it then calls proceed() to let it go on, or cancel()):
 * the open interceptor of {@link Editor}, the interceptors added here by priority (premium gates,
 * ads), and the callback's prepareOpen (access checks, stored session). Then the screen is started,
 * the after-launch runnables run, {@link EditorEventBus} listeners are told and the launch promise
 * resolves with the intent. A package the question editor may not open (permission or encryption
 * still closed) fails with SecurityManager's exception, given to the callback's handleError. A
 * launch that a step took over with a dialog stops once that dialog is closed and the launch
 * still waits.
 */
public final class EditorLauncher {
    public static final String EDITOR_ACTIVITY = "com.android.qmaker.creator.activities.EditorActivity";
    static final List<Entry> interceptors = new ArrayList<>();
    static Callback callback;

    private EditorLauncher() {
    }

    /** Adds an interceptor; lower priorities are asked first. */
    public static synchronized void addInterceptor(Interceptor interceptor, int priority) {
        if (interceptor == null)
            return;
        removeInterceptor(interceptor);
        int index = 0;
        while (index < interceptors.size() && interceptors.get(index).priority <= priority)
            index++;
        interceptors.add(index, new Entry(interceptor, priority));
    }

    public static synchronized boolean removeInterceptor(Interceptor interceptor) {
        for (int i = 0; i < interceptors.size(); i++) {
            if (interceptors.get(i).interceptor == interceptor) {
                interceptors.remove(i);
                return true;
            }
        }
        return false;
    }

    public static void setCallback(Callback launchCallback) {
        callback = launchCallback;
    }

    public static Callback getCallback() {
        return callback;
    }

    /** Starts a launch of the options from the context; its promise settles with the screen's intent. */
    public static OpenTask launch(Context context, EditorOptions options, EditorBuilder builder) {
        OpenTask task = new OpenTask(context, options, builder);
        task.begin();
        return task;
    }

    static boolean isEditorTarget(EditorOptions options) {
        return options.targetClass == null || EDITOR_ACTIVITY.equals(options.targetClass.getName());
    }

    static final class Entry {
        final Interceptor interceptor;
        final int priority;

        Entry(Interceptor interceptor, int priority) {
            this.interceptor = interceptor;
            this.priority = priority;
        }
    }

    public interface Interceptor {
        /** @return true when the interceptor takes the launch over. */
        boolean intercept(Request request);
    }

    /** An interceptor that gets the launch as an event. */
    public interface LaunchInterceptor extends Interceptor {
        boolean onInterceptLaunch(LaunchEvent event);

        @Override
        default boolean intercept(Request request) {
            return onInterceptLaunch(new LaunchEvent(request));
        }
    }

    /** The application's handler of launches: last preparation step and error handling. */
    public interface Callback {
        /** @return true when the open now waits for task.proceed(). */
        boolean prepareOpen(OpenTask task);

        /** @return true when the error was handled. */
        boolean handleError(OpenInfo info, Throwable error);
    }

    public static class LaunchEvent {
        final Request request;

        public LaunchEvent(Request request) {
            this.request = request;
        }

        public Request getRequest() {
            return request;
        }

        public Intent getIntent() {
            return request.getIntent();
        }
    }

    /** The launch needs the user to do something first (its message says what). */
    public static class ActionRequiredException extends Exception {
        public ActionRequiredException(String message) {
            super(message);
        }

        public ActionRequiredException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /** A launch: what it opens, its intent, and its progress through the steps. */
    public static class OpenInfo extends Editor.OpenRequest {
        final Context context;
        final EditorOptions options;
        final EditorBuilder builder;
        final DeferredPromise<Intent> promise = new DeferredPromise<>();
        final List<Runnable> afterLaunch = new ArrayList<>();
        final List<Interceptor> steps = new ArrayList<>();
        Intent intent;
        QPackageImpl resolved;
        int step = 0;
        boolean waiting = false;
        boolean finished = false;
        int followed;

        OpenInfo(Context context, EditorOptions options, EditorBuilder builder) {
            this.context = context;
            this.options = options;
            this.builder = builder;
        }

        public EditorOptions getOptions() {
            return options;
        }

        public Context getContext() {
            return context;
        }

        /** The screen class the caller asked for (the question editor when none is named). */
        public Class getTargetClass() {
            return options.getTargetClass();
        }

        public String getPath() {
            return options.getUri();
        }

        public QPackage getProject() {
            return options.getQPackage();
        }

        /** The package opened, read from its uri when only the uri was given (null if unreadable). */
        public QPackageImpl getQPackage() {
            if (resolved == null) {
                if (options.qPackage instanceof QPackageImpl)
                    resolved = (QPackageImpl) options.qPackage;
                else if (options.getUri() != null) {
                    try {
                        resolved = Quasatro.read(options.getUri());
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            }
            return resolved;
        }

        @Override
        public Intent getIntent() {
            return intent;
        }

        public Task2<Intent> getPromise() {
            return promise;
        }

        public boolean isDone() {
            return finished;
        }

        /** A snapshot of an unsaved editing session of this package exists. */
        public boolean hasSession() {
            return EditorSession.exists(getPath());
        }

        public Task2<EditorSession.Result> loadSession() {
            return EditorSession.load(getPath());
        }

        public Task2<Boolean> clearSession() {
            return EditorSession.clear(getPath());
        }

        /** Launches the same options again (after the user opened a protection, say). */
        public OpenTask reopen() {
            return EditorLauncher.launch(context, options.copy(), builder);
        }

        /** Runs once the screen has been started. */
        public void runAfterLaunch(Runnable runnable) {
            if (runnable != null)
                afterLaunch.add(runnable);
        }

        @Override
        public void proceed() {
            if (finished || !waiting)
                return;
            waiting = false;
            run();
        }

        @Override
        public void cancel() {
            if (finished)
                return;
            finished = true;
            waiting = false;
            promise.cancel();
            if (builder != null)
                builder.notifyClosed(this);
        }

        void begin() {
            try {
                intent = buildIntent();
                checkAccess();
            } catch (Throwable e) {
                fail(e);
                return;
            }
            synchronized (EditorLauncher.class) {
                for (Entry entry : interceptors)
                    steps.add(entry.interceptor);
            }
            run();
        }

        void run() {
            try {
                // step 0: the open interceptor; 1..n: the interceptors; n+1: the callback
                while (step <= steps.size() + 1) {
                    int current = step++;
                    List<Fragment> before = dialogs();
                    boolean taken;
                    if (current == 0) {
                        Editor.OpenInterceptor openInterceptor = Editor.openInterceptor;
                        taken = openInterceptor != null && openInterceptor.onOpen(this);
                    } else if (current <= steps.size()) {
                        taken = steps.get(current - 1).intercept((Request) this);
                    } else {
                        Callback launchCallback = callback;
                        taken = launchCallback != null && launchCallback.prepareOpen((OpenTask) this);
                    }
                    if (finished)
                        return;
                    if (taken) {
                        waiting = true;
                        followDialogs(before, false);
                        return;
                    }
                }
                start();
            } catch (Throwable e) {
                fail(e);
            }
        }

        /** The app's dialogs up on the launching screen. */
        List<Fragment> dialogs() {
            List<Fragment> shown = new ArrayList<>();
            if (context instanceof FragmentActivity)
                for (Fragment fragment : ((FragmentActivity) context).getSupportFragmentManager().getFragments())
                    if (fragment instanceof CommonDialog && ((CommonDialog) fragment).isShown())
                        shown.add(fragment);
            return shown;
        }

        /**
         * A step may take the launch over with a dialog (the premium offer, say) that is closed,
         * declined or dismissed, with the launch neither let go on nor stopped. The dialogs opened
         * since before (by the step, or by the closing one) are followed; when the last one closes
         * with none opened in its place and the launch still waits, it stops, and its wait dialog
         * with it.
         */
        void followDialogs(final List<Fragment> before, final boolean stopIfNone) {
            new Handler(Looper.getMainLooper()).post(() -> {
                for (Fragment fragment : dialogs())
                    if (!before.contains(fragment) && waiting) {
                        followed++;
                        ((CommonDialog) fragment).addDismissListener(dialog -> {
                            if (--followed == 0 && waiting)
                                followDialogs(dialogs(), true);
                        });
                    }
                if (followed == 0 && stopIfNone && waiting)
                    cancel();
            });
        }

        void start() {
            if (!(context instanceof Activity))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            finished = true;
            for (Runnable runnable : new ArrayList<>(afterLaunch))
                runnable.run();
            EditorEventBus.dispatch(new EditorEventBus.Action((OpenTask) this));
            promise.resolve(intent);
            if (builder != null)
                builder.notifyResult(this);
        }

        void fail(Throwable error) {
            if (finished)
                return;
            finished = true;
            Callback launchCallback = callback;
            if (launchCallback != null) {
                try {
                    launchCallback.handleError(this, error);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
            promise.reject(error);
        }

        Intent buildIntent() {
            String uri = options.getUri();
            if (uri == null)
                throw new IllegalArgumentException("No package to open in the editor");
            Intent i = new Intent(Intent.ACTION_EDIT);
            if (options.targetClass != null)
                i.setClass(context, options.targetClass);
            else
                i.setClassName(context, EDITOR_ACTIVITY);
            i.setData(Uri.parse(uri));
            String userPassword = options.userPassword;
            String ownerPassword = options.ownerPassword;
            QPackage qPackage = options.qPackage;
            if (qPackage != null && qPackage.getSummary() != null) {
                QSummary.Config config = qPackage.getSummary().getConfig();
                if (config != null) {
                    if (userPassword == null)
                        userPassword = config.getUserPassword();
                    if (ownerPassword == null)
                        ownerPassword = config.getOwnerPassword();
                }
            }
            if (userPassword != null)
                i.putExtra("userPassword", userPassword);
            if (ownerPassword != null)
                i.putExtra("ownerPassword", ownerPassword);
            Author author = options.author;
            if (author == null) {
                try {
                    author = AnalyticsProvider.defaultOptions();
                } catch (RuntimeException e) {
                    author = null;
                }
            }
            if (author != null)
                i.putExtra("editor_author", author);
            i.putExtra("snapshot_shooter_id", Snapshots.idFor(uri));
            i.putExtra("restore_from_snapshot_if_exists", true);
            if (options.extras != null)
                i.putExtras(options.extras);
            return i;
        }

        /**
         * The question editor opens a package only with edit permission and its encryption open:
         * the passwords given are tried first.
         */
        void checkAccess() {
            if (!isEditorTarget(options) || !(options.qPackage instanceof QPackageImpl))
                return;
            QPackageImpl p = (QPackageImpl) options.qPackage;
            if (p.isPermissionProtected() && !p.isUserHasPermission(QPackage.OPERATION_EDIT)) {
                String owner = intent.getStringExtra("ownerPassword");
                if (owner == null || owner.isEmpty() || !p.requestPermission(63, owner))
                    throw new SecurityManager.SecurityException("Editing this package needs its owner password");
            }
            if (p.isEncryptionProtected() && !p.isEncryptionProtectionOpened()) {
                String user = intent.getStringExtra("userPassword");
                if (user == null || user.isEmpty() || !p.openEncryptionProtection(user))
                    throw new SecurityManager.EncryptionException("This package is encrypted");
            }
        }
    }

    public static class Request extends OpenInfo {
        Request(Context context, EditorOptions options, EditorBuilder builder) {
            super(context, options, builder);
        }
    }

    public static class OpenTask extends Request {
        OpenTask(Context context, EditorOptions options, EditorBuilder builder) {
            super(context, options, builder);
        }

        public OpenInfo getInfo() {
            return this;
        }
    }
}
