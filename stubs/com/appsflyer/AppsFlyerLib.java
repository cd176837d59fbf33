// Stand-in for com.appsflyer.AppsFlyerLib (af-android-sdk, not served here).
// init() keeps the dev key and conversion listener; start() answers the listener on the main thread
// with conversion data computed from what was set (preinstall attribution makes the install
// non-organic, otherwise organic; first start or not), or with a failure when the dev key is blank.
// logEvent() records each event; tests read them through the stand-in-only getLoggedEvents() and
// clear them with clearRecorded().
package com.appsflyer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public final class AppsFlyerLib {

    /** One logged event: its name and a copy of its values. */
    public static final class Event {
        public final String name;
        public final Map<String, Object> values;

        Event(String name, Map<String, Object> values) {
            this.name = name;
            this.values = values;
        }

        @Override
        public String toString() {
            return name + " " + values;
        }
    }

    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private final List<Event> events = new ArrayList<>();
    private String devKey;
    private AppsFlyerConversionListener conversionListener;
    private String outOfStore;
    private String preinstallMediaSource;
    private String preinstallCampaign;
    private String preinstallSiteId;
    private long firstStartMillis;

    private AppsFlyerLib() {
    }

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public synchronized void setOutOfStore(String sourceName) {
        outOfStore = sourceName;
    }

    public synchronized void setPreinstallAttribution(String mediaSource, String campaign, String siteId) {
        preinstallMediaSource = mediaSource;
        preinstallCampaign = campaign;
        preinstallSiteId = siteId;
    }

    public synchronized AppsFlyerLib init(String key, AppsFlyerConversionListener listener, Context context) {
        devKey = key;
        conversionListener = listener;
        return this;
    }

    /**
     * Conversion data is built here from the preinstall and store settings, not fetched from
     * AppsFlyer's servers, and onAppOpenAttribution and onAttributionFailure are never called.
     */
    public void start(Context context) {
        final AppsFlyerConversionListener listener;
        final Map<String, Object> data = new LinkedHashMap<>();
        final String failure;
        synchronized (this) {
            listener = conversionListener;
            if (devKey == null || devKey.trim().isEmpty()) {
                failure = "dev key is missing: call init with a dev key before start";
            } else {
                failure = null;
                // First launch is tracked only in memory, so each new process reports a first
                // launch again; the real SDK keeps it across launches.
                boolean firstLaunch = firstStartMillis == 0;
                if (firstLaunch) {
                    firstStartMillis = System.currentTimeMillis();
                }
                boolean organic = preinstallMediaSource == null;
                data.put("af_status", organic ? "Organic" : "Non-organic");
                if (!organic) {
                    data.put("media_source", preinstallMediaSource);
                    data.put("campaign", preinstallCampaign);
                    data.put("af_siteid", preinstallSiteId);
                }
                if (outOfStore != null) {
                    data.put("install_store", outOfStore);
                }
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                data.put("install_time", format.format(new Date(firstStartMillis)));
                data.put("is_first_launch", firstLaunch);
            }
        }
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (failure != null) {
                listener.onConversionDataFail(failure);
            } else {
                listener.onConversionDataSuccess(data);
            }
        });
    }

    /** The device's AppsFlyer id, "&lt;13 digits&gt;-&lt;19 digits&gt;", derived from the package name. */
    public String getAppsFlyerUID(Context context) {
        // Every device with this package name gets the same id; the real id is generated per
        // install.
        UUID id = UUID.nameUUIDFromBytes(("appsflyer-uid|" + context.getPackageName()).getBytes(StandardCharsets.UTF_8));
        long high = Math.floorMod(id.getMostSignificantBits(), 10_000_000_000_000L);
        long low = Math.floorMod(id.getLeastSignificantBits(), 1_000_000_000_000_000_000L);
        return String.format(Locale.US, "%013d-%019d", high, low);
    }

    /**
     * Recorded only in memory; the real SDK sends events to AppsFlyer.
     */
    public synchronized void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        events.add(new Event(eventName, eventValues == null
                ? Collections.emptyMap() : Collections.unmodifiableMap(new LinkedHashMap<>(eventValues))));
    }

    // ---- stand-in only ----

    public synchronized List<Event> getLoggedEvents() {
        return Collections.unmodifiableList(new ArrayList<>(events));
    }

    public synchronized void clearRecorded() {
        events.clear();
    }
}
