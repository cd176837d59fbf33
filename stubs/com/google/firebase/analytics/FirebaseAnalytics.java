// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics, not served here).
// Events and user properties are kept in memory; tests and the start example read them through the
// stand-in-only accessors getRecordedEvents() and getRecordedUserProperties(). The user id goes nowhere.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class FirebaseAnalytics {

    /** One logged event: its name and a copy of its parameters. */
    public static final class Event {
        public final String name;
        public final Bundle params;

        Event(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }

        @Override
        public String toString() {
            return name + " " + params;
        }
    }

    private static FirebaseAnalytics instance;

    private final String packageName;
    private final List<Event> events = new ArrayList<>();
    private final Map<String, String> userProperties = new LinkedHashMap<>();

    private FirebaseAnalytics(String packageName) {
        this.packageName = packageName;
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics(context.getApplicationContext().getPackageName());
        }
        return instance;
    }

    public synchronized void logEvent(String name, Bundle params) {
        // Every name is kept, unlike Firebase, which drops events whose names are invalid or
        // reserved.
        events.add(new Event(name, params == null ? new Bundle() : new Bundle(params)));
    }

    /** A null value removes the property. */
    public synchronized void setUserProperty(String name, String value) {
        if (value == null) {
            userProperties.remove(name);
        } else {
            userProperties.put(name, value);
        }
    }

    public void setUserId(String id) {
    }

    /** The app instance id: 32 hex digits derived from the package name. */
    public Task<String> getAppInstanceId() {
        // Fixed per package, unlike Firebase, whose id is random per installation and resets with
        // app data.
        UUID id = UUID.nameUUIDFromBytes(("app-instance|" + packageName).getBytes(StandardCharsets.UTF_8));
        return Tasks.forResult(id.toString().replace("-", ""));
    }

    // ---- stand-in only ----

    public synchronized List<Event> getRecordedEvents() {
        return Collections.unmodifiableList(new ArrayList<>(events));
    }

    public synchronized Map<String, String> getRecordedUserProperties() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(userProperties));
    }
}
