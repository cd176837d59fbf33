/*
 * The platform name, the string "android", kept as a single constant.
 */
package com.velriren.sdk.common

const val PLATFORM = "android"
