/*
 * Receives a non-null Throwable through its single onError method.
 */
package com.velriren.sdk.common;

import org.jetbrains.annotations.NotNull;

public interface ErrorCallback {

    public abstract void onError(@NotNull Throwable throwable);
}
