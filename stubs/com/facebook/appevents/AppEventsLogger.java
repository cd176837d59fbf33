// Stand-in for com.facebook.appevents.AppEventsLogger (facebook-core, not served here).
// Every logged event is recorded; the start example reads them through the stand-in-only static
// getLoggedEvents(). The anonymous device GUID is derived from the app's package name.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public final class AppEventsLogger {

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

    private static final List<Event> EVENTS = new ArrayList<>();

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    /** "XZ" and a UUID derived from the package name. */
    public static String getAnonymousAppDeviceGUID(Context context) {
        // Every device with this package name gets the same GUID; the real one is a random id kept
        // per install.
        return "XZ" + UUID.nameUUIDFromBytes(
                ("fb-anon-device|" + context.getPackageName()).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Recorded only in memory, never sent.
     */
    public void logEvent(String eventName, Bundle parameters) {
        synchronized (EVENTS) {
            EVENTS.add(new Event(eventName, parameters == null ? new Bundle() : new Bundle(parameters)));
        }
    }

    // ---- stand-in only ----

    public static List<Event> getLoggedEvents() {
        synchronized (EVENTS) {
            return Collections.unmodifiableList(new ArrayList<>(EVENTS));
        }
    }
}
