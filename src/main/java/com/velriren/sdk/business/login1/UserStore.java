/*
 * Declares user storage: get may return null, loadUser takes an id and a callback and returns a
 * boolean, saveUser returns a non-null wrapper, and remove takes nothing.
 */
package com.velriren.sdk.business.login1;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface UserStore {

    @Nullable
    public UserDataWrapper get();

    public boolean loadUser(@NotNull String userId, @NotNull Function1<? super UserDataWrapper, Unit> callback);

    @NotNull
    public UserDataWrapper saveUser(@NotNull PlatformUserSelfData data, boolean force);

    public void remove();
}
