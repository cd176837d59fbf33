/*
 * Adapts handle to a Kotlin two-argument function; invoke forwards callbackId and data, then
 * returns null.
 */
package com.velriren.sdk;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public abstract class Velriren_SDKActiveCallback<T> implements Function2<String, T, Unit> {
    public abstract void handle(String callbackId, T data);

    @Override
    public Unit invoke(String callbackId, T data) {
        handle(callbackId, data);
        return null;
    }
}
