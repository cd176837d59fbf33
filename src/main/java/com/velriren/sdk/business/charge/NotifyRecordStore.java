/*
 * Four asynchronous operations on records keyed by orderSn strings: queryUnsent answers with a
 * List of them, and the other three answer with a Boolean. Because nothing is returned, a caller
 * has to continue inside the callback.
 */
package com.velriren.sdk.business.charge;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import org.jetbrains.annotations.NotNull;

/**
 * Every operation reports its outcome through the callback instead of a return value.
 */
public interface NotifyRecordStore {

    public void queryUnsent(@NotNull Function1<? super List<String>, Unit> callback);

    public void markSent(@NotNull String orderSn, @NotNull Function1<? super Boolean, Unit> callback);

    public void add(@NotNull String orderSn, @NotNull Function1<? super Boolean, Unit> callback);

    public void exists(@NotNull String orderSn, @NotNull Function1<? super Boolean, Unit> callback);
}
