// Stand-in for Firebase's analytics service: one instance per application records the user id,
// the user properties, the collection flag and, while collection is on, each event with its
// parameters ("name {param=value, ...}"), and logs what it records.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Holds everything in memory, unlike Firebase, which sends events to its servers; the getters
 * below have no counterpart in Firebase's class.
 */
public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    private final Context context;
    private String userId;
    private final Map<String, String> properties = new TreeMap<>();
    private boolean collectionEnabled = true;
    private final List<String> events = new ArrayList<>();

    private FirebaseAnalytics(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app)
            instance = new FirebaseAnalytics(app);
        return instance;
    }

    public synchronized void setUserId(String id) {
        userId = id;
        Log.i("FirebaseAnalytics", "user id " + id);
    }

    public synchronized void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
        Log.i("FirebaseAnalytics", "collection " + enabled);
    }

    /** A null value removes the property. */
    public synchronized void setUserProperty(String name, String value) {
        if (value == null)
            properties.remove(name);
        else
            properties.put(name, value);
        Log.i("FirebaseAnalytics", "user property " + name + "=" + value);
    }

    public synchronized void logEvent(String name, Bundle params) {
        if (!collectionEnabled)
            return;
        Map<String, Object> values = new TreeMap<>();
        // A null bundle throws NullPointerException here, while Firebase takes null as an event
        // without parameters.
        for (String key : params.keySet())
            values.put(key, params.get(key));
        events.add(name + " " + values);
        Log.i("FirebaseAnalytics", "event " + name + " " + values);
    }

    public synchronized String getUserId() {
        return userId;
    }

    public synchronized Map<String, String> getUserProperties() {
        return new TreeMap<>(properties);
    }

    public synchronized boolean isAnalyticsCollectionEnabled() {
        return collectionEnabled;
    }

    public synchronized List<String> getEvents() {
        return new ArrayList<>(events);
    }
}
