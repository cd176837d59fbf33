/*
 * Holds per-language text tables and the SDK's event handler list. localizedStrings maps a
 * language tag (en, zh-Hans, zh-Hant, ja, ko) to an inner map of five keys, each holding an opaque
 * string, and callers reach it through getLocalizedStrings. getEventHandlers builds a fresh array
 * holding one SocialEventHandler on every call.
 */
package com.velriren.sdk;

import com.velriren.sdk.common.event.EventManager;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

public final class SdkConfig {
    /**
     * Built with linkedMapOf, so iteration follows insertion order, with en first and ko last.
     * Every inner map has the same keys: toyo_1, toyo_a, toyo_content, toyo_g and toyo_title. The
     * toyo_a and toyo_g values are identical in all five languages. The field is final, so the
     * reference can't be reassigned, but the LinkedHashMap itself can still be modified.
     */
    public static final LinkedHashMap<String, Map<String, String>> localizedStrings = MapsKt.linkedMapOf(
            TuplesKt.to("en", MapsKt.mapOf(
                    TuplesKt.to("toyo_1", "XiwDsssS7M0H8CwEt8p/9g=="),
                    TuplesKt.to("toyo_a", "UDoVt81b3tVI0ig="),
                    TuplesKt.to("toyo_content", "QSYAutserdJCzCgero9wogB/tX7Y8WkTheGtjrQYcw=="),
                    TuplesKt.to("toyo_g", "ViUKvMQerfFLwTQ="),
                    TuplesKt.to("toyo_title", "Qi8JvssP")
            )),
            TuplesKt.to("zh-Hans", MapsKt.mapOf(
                    TuplesKt.to("toyo_1", "9OT9PBXqazWIRPbl"),
                    TuplesKt.to("toyo_a", "UDoVt81b3tVI0ig="),
                    TuplesKt.to("toyo_content", "+eXSMijyayqORtnSPhSJZOanKa8ypQ=="),
                    TuplesKt.to("toyo_g", "ViUKvMQerfFLwTQ="),
                    TuplesKt.to("toyo_title", "+eXSMijyayqO")
            )),
            TuplesKt.to("zh-Hant", MapsKt.mapOf(
                    TuplesKt.to("toyo_1", "9OT9PB7JazWIRPbl"),
                    TuplesKt.to("toyo_a", "UDoVt81b3tVI0ig="),
                    TuplesKt.to("toyo_content", "+eHuMinDazKgRtnSPhSJZOanKa8ypQ=="),
                    TuplesKt.to("toyo_g", "ViUKvMQerfFLwTQ="),
                    TuplesKt.to("toyo_title", "+eHuMinDazKg")
            )),
            TuplesKt.to("ja", MapsKt.mapOf(
                    TuplesKt.to("toyo_1", "9M/JPhT0biOSQ8/ZOSyZZMGkKqs1"),
                    TuplesKt.to("toyo_a", "UDoVt81b3tVI0ig="),
                    TuplesKt.to("toyo_content", "997KPSHubiCjRtvEPByEYfKMJZIFfJyACwVnBVrlcw=="),
                    TuplesKt.to("toyo_g", "ViUKvMQerfFLwTQ="),
                    TuplesKt.to("toyo_title", "997KPSHubiCjRtvEPByE")
            )),
            TuplesKt.to("ko", MapsKt.mapOf(
                    TuplesKt.to("toyo_1", "+/nQNyPmrU2AIKbLUg=="),
                    TuplesKt.to("toyo_a", "UDoVt81b3tVI0ig="),
                    TuplesKt.to("toyo_content", "+/jVNwjnrUqXCabPT0OMBlDySLNQHIDefTD5CnjApeynbqbEmA=="),
                    TuplesKt.to("toyo_g", "ViUKvMQerfFLwTQ="),
                    TuplesKt.to("toyo_title", "/c7FNivmYDS/S8bZ")
            ))
    );

    /**
     * Returns the shared map itself rather than a copy, so any change made through it is seen by
     * every other reader.
     */
    public static final LinkedHashMap<String, Map<String, String>> getLocalizedStrings() {
        return localizedStrings;
    }

    /**
     * Allocates a new array and a new SocialEventHandler on each call, so two callers never share
     * handler objects. A further handler has to be added to this array literal.
     */
    public static final EventManager[] getEventHandlers() {
        return new EventManager[]{
                new com.velriren.sdk.business.social.SocialEventHandler()
        };
    }
}
