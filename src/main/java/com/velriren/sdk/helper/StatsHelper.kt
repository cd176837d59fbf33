/*
 * Gathers device and app facts on demand, from the package manager, Build, DevicesUtils and the
 * SDK's key-value store. The device id is the only stateful part: getDid is synchronized, so two
 * first calls cannot create two ids, and it commits the new id to disk before returning it.
 */
package com.velriren.sdk.helper

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import com.valrorel.nativecrashcatching.utils.DevicesUtils
import com.velriren.sdk.common.ActivityHolder
import com.velriren.sdk.common.storage.StorageManager
import java.util.UUID

/** Device and app facts the SDK sends with its requests. */
object StatsHelper {
    private const val DID_KEY = "did"

    /** The app's version name. */
    fun getPkgVersion(): String {
        val context = ActivityHolder.appContext
        // A missing versionName gives an empty string.
        return context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
    }

    /** The device id: made once, then kept in the SDK's store. */
    @Synchronized
    fun getDid(): String {
        val storage = StorageManager.instance()
        // Only the first call stores an id. Later calls, including those after a restart, read the
        // same id back.
        return storage.getString(DID_KEY) ?: UUID.randomUUID().toString().also { storage.putString(DID_KEY, it, true) }
    }

    fun getOsVersion(): String = Build.VERSION.RELEASE

    fun getDeviceName(): String = DevicesUtils.getInstance(ActivityHolder.appContext).deviceName

    /** Screen size "WxH". */
    fun getScreenSize(): String? = ScreenHelper.screenSize()

    /** Puts the store-guide text on the clipboard, for the user to paste in the store. */
    fun copyToClipboard(text: String) {
        val cm = ActivityHolder.appContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("text", text))
    }
}
