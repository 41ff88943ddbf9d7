package com.android.qmaker.core.app.editor;

import android.net.Uri;
import android.os.Bundle;

import app.cache.BackgroundTask;
import app.promise.Task2;
import async.AsyncTask;

/**
 * The editing session of a package: its snapshot (see {@link Snapshots}) that a resumed editor
 * restores, and the editor launch that opens it (passwords, uri, screen, extras).
 */
public class EditorSession {
    final EditorBuilder builder;

    public EditorSession(EditorBuilder builder) {
        this.builder = builder;
    }

    public EditorBuilder getBuilder() {
        return builder;
    }

    public EditorSession setUserPassword(String password) {
        builder.options.userPassword = password;
        return this;
    }

    public EditorSession setOwnerPassword(String password) {
        builder.options.ownerPassword = password;
        return this;
    }

    public EditorSession setUri(String uri) {
        builder.setUri(uri);
        return this;
    }

    public EditorSession setDocumentUri(Uri uri) {
        return setUri(uri != null ? uri.toString() : null);
    }

    public EditorSession setExtras(Bundle extras) {
        builder.setExtras(extras);
        return this;
    }

    public EditorSession openAs(Class activityClass) {
        builder.setActivity(activityClass);
        return this;
    }

    /** Whether a snapshot of an unsaved editing session of this package uri exists. */
    public static boolean exists(String uri) {
        return uri != null && Snapshots.registry().get(Snapshots.idFor(uri)).exists();
    }

    /** Reads the session's snapshot in the background; resolves with a Result (snapshot null when none). */
    public static Task2<Result> load(final String uri) {
        return BackgroundTask.start(new AsyncTask<Result>() {
            @Override
            protected Result doInBackground(PromiseArgs variables) {
                return new Result(uri, Snapshots.registry().get(Snapshots.idFor(uri)).read());
            }
        });
    }

    /** Deletes the session's snapshot in the background; resolves with whether one was deleted. */
    public static Task2<Boolean> clear(final String uri) {
        return BackgroundTask.start(new AsyncTask<Boolean>() {
            @Override
            protected Boolean doInBackground(PromiseArgs variables) {
                return Snapshots.registry().get(Snapshots.idFor(uri)).clear();
            }
        });
    }

    public static class Result {
        final String uri;
        final Snapshots.Snapshot snapshot;

        public Result(String uri, Snapshots.Snapshot snapshot) {
            this.uri = uri;
            this.snapshot = snapshot;
        }

        public String getUri() {
            return uri;
        }

        public Snapshots.Snapshot getSnapshot() {
            return snapshot;
        }

        public int getQcmCount() {
            return snapshot != null ? snapshot.getQcmCount() : 0;
        }
    }

    /** Holds an editor session and the task that opens it. */
    public interface EditorHolder {
        EditorSession getEditor();

        AsyncTask getTask();
    }
}
