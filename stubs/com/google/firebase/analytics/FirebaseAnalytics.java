// Stand-in for Firebase's com.google.firebase.analytics.FirebaseAnalytics (not served by any
// registry here). Nothing leaves the device: each event, user property, user id and screen goes to
// logcat (tag "FirebaseAnalytics") and to an in-process log that can be read back with
// getEventLog() (a stand-in accessor, not a library member). Collection can be switched off.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    private final List<String> eventLog = Collections.synchronizedList(new ArrayList<>());
    private volatile boolean collectionEnabled = true;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        record("event " + name + (params != null ? " " + params : ""));
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        record("screen " + screenName + " (" + (screenClassOverride != null ? screenClassOverride : activity.getClass().getSimpleName()) + ")");
    }

    public void setUserProperty(String name, String value) {
        record("user_property " + name + "=" + value);
    }

    public void setUserId(String id) {
        record("user_id " + id);
    }

    /** Stand-in accessor: the entries recorded so far, oldest first. */
    public List<String> getEventLog() {
        synchronized (eventLog) {
            return new ArrayList<>(eventLog);
        }
    }

    private void record(String entry) {
        if (!collectionEnabled) return;
        eventLog.add(entry);
        Log.d("FirebaseAnalytics", entry);
    }
}
