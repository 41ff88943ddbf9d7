// Stand-in for Firebase's com.google.firebase.database.DatabaseReference (not served by any
// registry here): a path in the local database (see core.Repo) that reads as a Query and writes
// values there. A write is stored (and saved to the device) before its Task or CompletionListener
// reports, on the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.database.core.Repo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(Repo repo, List<String> path) {
        super(repo, path);
    }

    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(split(pathString));
        return new DatabaseReference(repo, childPath);
    }

    public Task<Void> setValue(Object value) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        DatabaseError error = write(Collections.singletonMap(Collections.emptyList(), value));
        if (error == null) source.setResult(null);
        else source.setException(error.toException());
        return source.getTask();
    }

    public void setValue(Object value, CompletionListener listener) {
        report(write(Collections.singletonMap(Collections.emptyList(), value)), listener);
    }

    public void updateChildren(Map<String, Object> update, CompletionListener listener) {
        Map<List<String>, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : update.entrySet()) values.put(split(entry.getKey()), entry.getValue());
        report(write(values), listener);
    }

    private DatabaseError write(Map<List<String>, Object> values) {
        try {
            repo.write(path, values);
            return null;
        } catch (IOException e) {
            return DatabaseError.fromException(e);
        }
    }

    private void report(DatabaseError error, CompletionListener listener) {
        if (listener != null)
            new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(error, this));
    }

    static List<String> split(String pathString) {
        List<String> keys = new ArrayList<>();
        for (String key : pathString.split("/"))
            if (!key.isEmpty()) keys.add(key);
        return keys;
    }
}
