/*
 * Collects what an editor launch needs, an EditorOptions and a context, and starts it with
 * EditorLauncher.launch, passing a copy of the options and the builder itself. The builder acts as
 * a Promise of the screen's intent by forwarding each promise call to a lazily created
 * EditorHandle, a DeferredPromise made to follow the launch task's promise. Registering a success,
 * error, cancel or settled callback starts the launch once a context is known, so callers can
 * chain callbacks without calling start. notifyResult and notifyClosed turn a launch's OpenInfo
 * into events for the listeners and the close listener.
 */
package com.android.qmaker.core.app.editor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.quasatro.core.entities.Author;
import com.quasatro.core.io.QPackage;

import java.util.ArrayList;
import java.util.List;

import app.cache.DeferredPromise;
import app.promise.Task2;
import promise.Promise;

/**
 * Builds and starts an editor launch (see {@link EditorLauncher}): the package to open, the
 * screen (default: the question editor), the context, extras and listeners. It is also the promise
 * of its launch, resolved with the editing screen's intent: registering a promise callback on a
 * builder that knows its context starts the launch, as start() does.
 */
public class EditorBuilder implements Promise<Intent> {
    /**
     * Holds the package or uri, the target screen, the extras, the author and the passwords; start
     * reads it when the launch begins.
     */
    final EditorOptions options = new EditorOptions();
    /**
     * Asked in the order they were added, by notifyResult, until one returns true.
     */
    final List<Listener> listeners = new ArrayList<>();
    Context context;
    CloseListener closeListener;
    /**
     * Null until start runs and set only there, so later start calls return the existing handle
     * without launching again.
     */
    EditorLauncher.OpenTask task;
    /**
     * Created on first need, by start or by a promise call, so callbacks registered before the
     * launch are kept and later follow its promise.
     */
    EditorHandle handle;

    public EditorBuilder() {
    }

    public EditorBuilder(Context context) {
        this.context = context;
    }

    // ---- what to open ----

    public EditorBuilder setPackage(QPackage qPackage) {
        options.qPackage = qPackage;
        // A package and a uri exclude each other: setting the package clears the uri, and setUri
        // clears the package in the same way.
        options.uri = null;
        return this;
    }

    public EditorBuilder forPackage(QPackage qPackage) {
        return setPackage(qPackage);
    }

    public EditorBuilder withPackage(QPackage qPackage) {
        return setPackage(qPackage);
    }

    public EditorBuilder forFile(QPackage file) {
        return setPackage(file);
    }

    public EditorBuilder setUri(String uri) {
        options.qPackage = null;
        options.uri = uri;
        return this;
    }

    public EditorBuilder forUri(String uri) {
        return setUri(uri);
    }

    // ---- where ----

    public EditorBuilder setActivity(Class activityClass) {
        options.targetClass = activityClass;
        return this;
    }

    public EditorBuilder withActivity(Class activityClass) {
        return setActivity(activityClass);
    }

    public EditorBuilder forActivity(Class activityClass) {
        return setActivity(activityClass);
    }

    public EditorBuilder setActivityClass(Class activityClass) {
        return setActivity(activityClass);
    }

    /** The activity the launch starts from. */
    public EditorBuilder withActivity(Activity activity) {
        // Sets the context the launch starts from, not the target screen; withActivity(Class)
        // picks the screen.
        return setContext(activity);
    }

    public EditorBuilder setContext(Context context) {
        this.context = context;
        return this;
    }

    public EditorBuilder withContext(Context context) {
        return setContext(context);
    }

    // ---- how ----

    public EditorBuilder setExtras(Bundle extras) {
        options.extras = extras;
        return this;
    }

    public EditorBuilder withExtras(Bundle extras) {
        return setExtras(extras);
    }

    public EditorBuilder setAuthor(Author author) {
        options.author = author;
        return this;
    }

    public EditorBuilder setUserPassword(String password) {
        options.userPassword = password;
        return this;
    }

    public EditorBuilder setOwnerPassword(String password) {
        options.ownerPassword = password;
        return this;
    }

    public EditorOptions getOptions() {
        return options;
    }

    public EditorBuilder addListener(Listener listener) {
        if (listener != null)
            listeners.add(listener);
        return this;
    }

    public EditorBuilder setCloseListener(CloseListener listener) {
        this.closeListener = listener;
        return this;
    }

    /** The filter of package uris the editor keeps out. */
    public EditorFilters.Filter build() {
        // Returns EditorFilters.all() whatever the builder holds.
        return EditorFilters.all();
    }

    // ---- start ----

    public EditorHandle launch(Activity activity) {
        return start(activity);
    }

    /** Starts the launch once (later calls return the same handle). */
    public EditorHandle start(Context context) {
        // A null context keeps the one set earlier.
        if (context != null)
            this.context = context;
        EditorHandle h = handle();
        if (task == null) {
            // Checked only for the first launch; once a task exists, a null context is ignored.
            if (this.context == null)
                throw new IllegalStateException("No context to start the editor from");
            task = EditorLauncher.launch(this.context, options.copy(), this);
            h.task = task;
            // Ties the handle, possibly created earlier by a promise callback, to this launch's
            // promise.
            h.followPromise(task.getPromise());
        }
        return h;
    }

    public EditorLauncher.OpenTask getTask() {
        return task;
    }

    EditorHandle handle() {
        if (handle == null)
            handle = new EditorHandle();
        return handle;
    }

    void startIfReady() {
        // Starts only when no launch has run and a context is known; without a context the
        // callbacks wait until start is called.
        if (task == null && context != null)
            start(context);
    }

    void notifyResult(EditorLauncher.OpenInfo info) {
        Result result = new Result(info);
        // Iterates a copy so a listener can add listeners without disturbing the loop; the first
        // one that returns true stops the rest.
        for (Listener listener : new ArrayList<>(listeners)) {
            if (listener.onResult(result))
                break;
        }
    }

    void notifyClosed(EditorLauncher.OpenInfo info) {
        // With no close listener the event is dropped.
        if (closeListener != null)
            closeListener.onClose(new EditorCloseEvent(info));
    }

    // ---- promise of the launch ----

    @Override
    public EditorBuilder onSuccess(TaskHost host) {
        // The callback is registered before startIfReady, so it is already in place when the
        // launch begins.
        handle().onSuccess(host);
        startIfReady();
        return this;
    }

    @Override
    public EditorBuilder onError(TaskHost host) {
        handle().onError(host);
        startIfReady();
        return this;
    }

    @Override
    public EditorBuilder onCancel(TaskHost host) {
        handle().onCancel(host);
        startIfReady();
        return this;
    }

    @Override
    public EditorBuilder onSettled(TaskHost host) {
        handle().onSettled(host);
        startIfReady();
        return this;
    }

    @Override
    public EditorBuilder onFailure(TaskHost host) {
        return onError(host);
    }

    @Override
    public EditorBuilder onFinally(TaskHost host) {
        return onSettled(host);
    }

    @Override
    public boolean cancel() {
        // Creates the handle when none exists, so a cancel before start settles the handle with no
        // task to stop.
        return handle().cancel();
    }

    @Override
    public boolean isCancelled() {
        // With no handle, nothing was registered or cancelled yet, so the answer is false.
        return handle != null && handle.isCancelled();
    }

    @Override
    public boolean removeListener(TaskHost host) {
        return handle != null && handle.removeListener(host);
    }

    @Override
    public boolean isSettled() {
        return handle != null && handle.isSettled();
    }

    public interface Listener {
        /** @return true to stop telling the later listeners. */
        boolean onResult(Result result);
    }

    public interface CloseListener {
        boolean onClose(EditorCloseEvent event);
    }

    /** A started launch: its source (the options) and the intent that started the screen. */
    public static class Result {
        final EditorLauncher.OpenInfo info;

        Result(EditorLauncher.OpenInfo info) {
            this.info = info;
        }

        public EditorOptions getSource() {
            return info.getOptions();
        }

        public Intent getIntent() {
            return info.getIntent();
        }
    }

    /** A launch that was cancelled before its screen started. */
    public static class EditorCloseEvent {
        final EditorLauncher.OpenInfo info;

        EditorCloseEvent(EditorLauncher.OpenInfo info) {
            this.info = info;
        }

        public EditorOptions getSource() {
            return info.getOptions();
        }

        public Intent getIntent() {
            return info.getIntent();
        }
    }

    /** The promise of a started launch; cancelling it cancels the launch. */
    public static class EditorHandle extends DeferredPromise<Intent> {
        EditorLauncher.OpenTask task;

        public EditorLauncher.OpenTask getTask() {
            return task;
        }

        @Override
        public boolean cancel() {
            // A settled launch cannot be cancelled any more, so the answer is false.
            if (isSettled())
                return false;
            // Stops the launch task first, then settles this promise as cancelled; the task is
            // null when cancel comes before start.
            if (task != null)
                task.cancel();
            super.cancel();
            // Tells whether this promise did end up cancelled.
            return isCancelled();
        }
    }
}
