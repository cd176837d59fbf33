package com.velriren.sdk.business.charge;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import org.jetbrains.annotations.NotNull;

/**
 * Every operation reports its outcome through the callback instead of a return value.
 */
public interface ChargeService {

    public void queryProducts(@NotNull Function1<? super List<String>, Unit> callback);

    public void purchase(@NotNull String productId, @NotNull Function1<? super Boolean, Unit> callback);

    public void restore(@NotNull String productId, @NotNull Function1<? super Boolean, Unit> callback);

    public void consume(@NotNull String token, @NotNull Function1<? super Boolean, Unit> callback);
}
