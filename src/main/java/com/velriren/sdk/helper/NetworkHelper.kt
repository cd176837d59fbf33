/*
 * Classifies the active network through the deprecated NetworkInfo API. No active network, a
 * network not yet connected, or any type other than Wi-Fi, mobile or Ethernet all give null.
 */
package com.velriren.sdk.helper

import android.content.Context
import android.net.ConnectivityManager

object NetworkHelper {
    /** "wifi", "mobile" or "ethernet"; null without a connected network. */
    @Suppress("DEPRECATION")
    fun getNetwork(context: Context): String? {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = cm.activeNetworkInfo?.takeIf { it.isConnected } ?: return null
        return when (info.type) {
            ConnectivityManager.TYPE_WIFI -> "wifi"
            ConnectivityManager.TYPE_MOBILE -> "mobile"
            ConnectivityManager.TYPE_ETHERNET -> "ethernet"
            else -> null
        }
    }
}
