/*
 * Exposes a user's photo, name, uid, permission list, RegInfo profile and RegionInfo status.
 * setState takes a RegionInfo, the type getStatus returns.
 */
package com.velriren.sdk.business.login1;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface Account {

    @NotNull
    String getPhoto();

    @NotNull
    String getName();

    @NotNull
    String getUid();

    @NotNull
    List<String> getPermissions();

    @NotNull
    RegInfo getProfile();

    @NotNull
    RegionInfo getStatus();

    public void setState(@NotNull RegionInfo state);
}
