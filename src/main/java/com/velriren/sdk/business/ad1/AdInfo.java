/*
 * Declares an ad's label and identifier as non-null read-only accessors.
 */
package com.velriren.sdk.business.ad1;

import org.jetbrains.annotations.NotNull;

public interface AdInfo {

    @NotNull
    String getLabel();

    @NotNull
    String getId();
}
