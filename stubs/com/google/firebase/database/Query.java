// Stand-in for Firebase's com.google.firebase.database.Query (not served by any registry here): a
// location of the local database, optionally ordered by a child, filtered on that child's value
// and limited to the first n children. A single-value listener gets the query's snapshot once, on
// the main thread, unless it was removed before.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.database.core.Repo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    final Repo repo;
    final List<String> path;
    private final String orderByChild;
    private final Object equalTo;
    private final int limitToFirst;

    Query(Repo repo, List<String> path) {
        this(repo, path, null, null, -1);
    }

    private Query(Repo repo, List<String> path, String orderByChild, Object equalTo, int limitToFirst) {
        this.repo = repo;
        this.path = Collections.unmodifiableList(new ArrayList<>(path));
        this.orderByChild = orderByChild;
        this.equalTo = equalTo;
        this.limitToFirst = limitToFirst;
    }

    public Query orderByChild(String child) {
        return new Query(repo, path, child, equalTo, limitToFirst);
    }

    public Query equalTo(String value) {
        return new Query(repo, path, orderByChild, value, limitToFirst);
    }

    public Query limitToFirst(int limit) {
        return new Query(repo, path, orderByChild, equalTo, limit);
    }

    public Repo getRepo() {
        return repo;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        repo.addPending(listener);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!repo.removePending(listener)) return;
            DataSnapshot snapshot;
            try {
                snapshot = snapshot();
            } catch (DatabaseException e) {
                listener.onCancelled(DatabaseError.fromException(e));
                return;
            }
            listener.onDataChange(snapshot);
        });
    }

    public void removeEventListener(ValueEventListener listener) {
        repo.removePending(listener);
    }

    private DataSnapshot snapshot() {
        DatabaseReference ref = new DatabaseReference(repo, path);
        Object node = repo.read(path);
        if (!(node instanceof Map)) return new DataSnapshot(ref, node);
        List<Map.Entry<String, Object>> children = new ArrayList<>(((Map<String, Object>) node).entrySet());
        if (orderByChild != null) {
            if (equalTo != null) children.removeIf(e -> !Objects.equals(childValue(e.getValue()), equalTo));
            Collections.sort(children, Comparator.comparing((Map.Entry<String, Object> e) -> String.valueOf(childValue(e.getValue())))
                    .thenComparing(Map.Entry::getKey, DataSnapshot.KEY_ORDER));
        } else {
            children.sort(Map.Entry.comparingByKey(DataSnapshot.KEY_ORDER));
        }
        if (limitToFirst >= 0 && children.size() > limitToFirst) children = children.subList(0, limitToFirst);
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> child : children) result.put(child.getKey(), child.getValue());
        return new DataSnapshot(ref, result.isEmpty() ? null : result);
    }

    private Object childValue(Object node) {
        for (String key : DatabaseReference.split(orderByChild)) {
            if (!(node instanceof Map)) return null;
            node = ((Map) node).get(key);
        }
        return node;
    }
}
