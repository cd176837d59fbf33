/*
 * Wraps handle as a Kotlin three-argument function; invoke forwards its arguments and returns
 * null.
 */
package com.velriren.sdk;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

public abstract class Velriren_SDKCallback<T> implements Function3<Integer, String, T, Unit> {
    public abstract void handle(int code, String msg, T data);

    @Override
    public Unit invoke(Integer code, String msg, T data) {
        // Unboxing a null code throws NullPointerException.
        handle(code, msg, data);
        return null;
    }
}
