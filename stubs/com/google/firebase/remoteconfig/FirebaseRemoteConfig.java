// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config, not served here).
// The "server" side holds the values given through the stand-in-only setServerValues(Map) (none by
// default); fetch() copies them (or fails, as without an answer from the server, while the stand-in-only
// setServerReachable(false) is in force), activate() makes the fetched copy the active one that getString()
// and getAll() read. A fetch within the minimum interval after the previous successful fetch fails
// with FirebaseRemoteConfigFetchThrottledException. Tasks are real gms Tasks. reset() (stand-in
// only) forgets values, fetch time and settings.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class FirebaseRemoteConfig {

    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private Map<String, String> serverValues = Collections.emptyMap();
    private Map<String, String> fetched;
    private Map<String, String> active = Collections.emptyMap();
    private long lastFetchMillis;
    private boolean serverReachable = true;
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

    private FirebaseRemoteConfig() {
    }

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public synchronized Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        return Tasks.forResult(null);
    }

    /** Fetch with the configured minimum interval. */
    public synchronized Task<Void> fetch() {
        return fetch(settings.getMinimumFetchIntervalInSeconds());
    }

    /** Fetch unless the previous successful fetch is younger than the given interval. */
    public synchronized Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        // Completes at once on the calling thread, unlike Firebase, whose fetch runs
        // asynchronously over the network.
        long now = System.currentTimeMillis();
        long throttleEnd = lastFetchMillis + minimumFetchIntervalInSeconds * 1000L;
        if (lastFetchMillis != 0 && now < throttleEnd) {
            return Tasks.forException(new FirebaseRemoteConfigFetchThrottledException(throttleEnd));
        }
        if (!serverReachable) {
            return Tasks.forException(new FirebaseRemoteConfigClientException("Fetch failed: the server did not answer"));
        }
        fetched = new LinkedHashMap<>(serverValues);
        lastFetchMillis = now;
        return Tasks.forResult(null);
    }

    /** True when a fetched set not yet active became active. */
    public synchronized Task<Boolean> activate() {
        if (fetched == null) {
            return Tasks.forResult(false);
        }
        active = fetched;
        fetched = null;
        return Tasks.forResult(true);
    }

    public synchronized Task<Boolean> fetchAndActivate() {
        Task<Void> fetch = fetch();
        if (!fetch.isSuccessful()) {
            return Tasks.forException(fetch.getException());
        }
        return activate();
    }

    /** The active value, "" when there is none. */
    public synchronized String getString(String key) {
        // There are no in-app defaults to fall back on, unlike Firebase's setDefaultsAsync values.
        String value = active.get(key);
        return value == null ? "" : value;
    }

    public synchronized Map<String, FirebaseRemoteConfigValue> getAll() {
        Map<String, FirebaseRemoteConfigValue> all = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : active.entrySet()) {
            all.put(e.getKey(), new FirebaseRemoteConfigValue(e.getValue()));
        }
        return all;
    }

    // ---- stand-in only ----

    /** Replaces the values the next fetch receives. */
    public synchronized void setServerValues(Map<String, String> values) {
        serverValues = new LinkedHashMap<>(values);
    }

    /** While false, fetches fail as they do when the server does not answer. */
    public synchronized void setServerReachable(boolean reachable) {
        serverReachable = reachable;
    }

    public synchronized void reset() {
        serverReachable = true;
        serverValues = Collections.emptyMap();
        fetched = null;
        active = Collections.emptyMap();
        lastFetchMillis = 0;
        settings = new FirebaseRemoteConfigSettings.Builder().build();
    }
}
