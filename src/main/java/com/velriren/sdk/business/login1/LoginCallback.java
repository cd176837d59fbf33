/*
 * requestLogin answers through a callback that takes a string map and a Throwable, and logout
 * takes no arguments.
 */
package com.velriren.sdk.business.login1;

import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import org.jetbrains.annotations.NotNull;

public interface LoginCallback {

    public void requestLogin(@NotNull Function2<? super Map<String, String>, ? super Throwable, Unit> callback);

    public void logout();
}
