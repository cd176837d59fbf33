/*
 * Looks up resources by name through Resources.getIdentifier in the context's package, reads
 * manifest meta-data through the package manager, and fetches images off the main thread. A name
 * that matches nothing gives id 0, which the id getters return as is. getString passes that 0 on
 * to Context.getString, which throws Resources.NotFoundException.
 */
package com.velriren.sdk.helper

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.velriren.sdk.common.ActivityHolder
import com.velriren.sdk.common.executor.TaskExecutor
import com.velriren.sdk.common.logger.Logger3
import com.velriren.sdk.common.util.BundleUtils
import java.net.URL

/**
 * Resources looked up by name (the names are built at run time), the app's manifest meta-data,
 * and images loaded from the network.
 */
object ResourceHelper {

    fun getLayoutId(context: Context, name: String): Int = id(context, name, "layout")

    fun getViewId(context: Context, name: String): Int = id(context, name, "id")

    fun getDrawableId(context: Context, name: String): Int = id(context, name, "drawable")

    /** The string resource name. */
    fun getString(context: Context, name: String): String = context.getString(id(context, name, "string"))

    /** The application's info with its meta-data. */
    fun getApplicationInfo(context: Context): ApplicationInfo =
        context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)

    /** The manifest meta-data value name as text, "" when missing. */
    fun getMetaData(name: String): String =
        BundleUtils.getString(getApplicationInfo(ActivityHolder.appContext).metaData, name)

    /** Loads the image at url on the background pool; cb gets it (null when it fails) on the main thread. */
    fun loadBitmap(url: String, cb: (Bitmap?) -> Unit) {
        // The download and the decode run on the shared pool. Any exception, including a malformed
        // URL, is logged and gives null.
        TaskExecutor.Pools.background.execute {
            val bitmap = try {
                // decodeStream gives null, without throwing, for data that is not an image.
                URL(url).openStream().use(BitmapFactory::decodeStream)
            } catch (e: Exception) {
                Logger3.error(e) { "loadBitmap $url" }
                null
            }
            // Moves back to the main looper, so cb can touch views.
            TaskExecutor.execute { cb(bitmap) }
        }
    }

    private fun id(context: Context, name: String, type: String): Int =
        context.resources.getIdentifier(name, type, context.packageName)
}
