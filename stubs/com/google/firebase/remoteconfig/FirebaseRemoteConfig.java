// Stand-in for Firebase's com.google.firebase.remoteconfig.FirebaseRemoteConfig (not served by any
// registry here). There is no remote config backend on this machine: no value was ever fetched,
// so every key reads as the library's default (0 for a long), and fetchAndActivate fails.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    public static final long DEFAULT_VALUE_FOR_LONG = 0L;
    private static final Map<String, FirebaseRemoteConfig> INSTANCES = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance(FirebaseApp app) {
        FirebaseRemoteConfig config = INSTANCES.get(app.getName());
        if (config == null) {
            config = new FirebaseRemoteConfig();
            INSTANCES.put(app.getName(), config);
        }
        return config;
    }

    /** No value was activated and no default was set, so every key has the static default. */
    public long getLong(String key) {
        return DEFAULT_VALUE_FOR_LONG;
    }

    public Task<Boolean> fetchAndActivate() {
        TaskCompletionSource<Boolean> source = new TaskCompletionSource<>();
        source.setException(new IOException("No remote config backend is reachable: nothing fetched"));
        return source.getTask();
    }
}
