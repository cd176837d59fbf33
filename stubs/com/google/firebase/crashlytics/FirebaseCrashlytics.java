// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics, not served here).
// Recorded exceptions, the user id and custom keys are kept in memory; tests read them through the
// stand-in-only accessors getRecordedExceptions(), getRecordedUserId(), getRecordedCustomKeys()
// and clear them with clearRecorded().
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseCrashlytics {

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private final List<Throwable> exceptions = new ArrayList<>();
    private final Map<String, String> customKeys = new LinkedHashMap<>();
    private String userId;

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    /** A null throwable is ignored, as a non-fatal report of nothing. */
    public synchronized void recordException(Throwable throwable) {
        if (throwable != null) {
            exceptions.add(throwable);
        }
    }

    public synchronized void setUserId(String identifier) {
        userId = identifier;
    }

    public synchronized void setCustomKey(String key, String value) {
        customKeys.put(key, value);
    }

    // ---- stand-in only ----

    public synchronized List<Throwable> getRecordedExceptions() {
        return Collections.unmodifiableList(new ArrayList<>(exceptions));
    }

    public synchronized String getRecordedUserId() {
        return userId;
    }

    public synchronized Map<String, String> getRecordedCustomKeys() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(customKeys));
    }

    public synchronized void clearRecorded() {
        exceptions.clear();
        customKeys.clear();
        userId = null;
    }
}
