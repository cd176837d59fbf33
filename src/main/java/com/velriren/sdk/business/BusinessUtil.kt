/*
 * Shared helper singleton for the SDK's business layer. It shows and hides one reused progress
 * dialog and toasts on the current activity, and each has an async variant queued through
 * TaskExecutor. Login checks, JSON and URLs go to NoopLoginCallback.instance when it is set. It
 * keeps two concurrent maps of request codes, builds a DeviceInfo whose screen size and network
 * are filled in by a later task, and caches the Admob meta-data flag after its first read.
 */
package com.velriren.sdk.business

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.widget.Toast
import com.velriren.sdk.business.charge.AmountDialog
import com.velriren.sdk.business.init.ConfigManager
import com.velriren.sdk.business.init.model.ChargeType
import com.velriren.sdk.business.mudi.NoopLoginCallback
import com.velriren.sdk.common.ActivityHolder
import com.velriren.sdk.common.AppConfig
import com.velriren.sdk.common.ErrorReporter
import com.velriren.sdk.common.event.EventBus
import com.velriren.sdk.common.executor.TaskExecutor
import com.velriren.sdk.helper.NetworkHelper
import com.velriren.sdk.helper.ResourceHelper
import com.velriren.sdk.helper.StatsHelper
import com.velriren.sdk.helper.dialog.ProgressDialog
import kotlinx.atomicfu.atomic
import java.util.concurrent.ConcurrentHashMap

object BusinessUtil {

    /**
     * Maps order id to place. putPendingCode overwrites any entry already stored for the same id,
     * and removePendingCode deletes it.
     */
    val pendingCodes = ConcurrentHashMap<Int, Int>()
    /**
     * Maps request code to observer id. A second putStatusCode for the same request code replaces
     * the earlier observer.
     */
    val statusCodes = ConcurrentHashMap<Int, Int>()

    /**
     * Created by showDialog the first time it is needed and reused while set. dismissDialog clears
     * it, so the next showDialog builds a new one.
     */
    var progressDialog: ProgressDialog? = null

    /** Tri-state Admob flag. null = not yet read; true/false after first read. */
    private val admobEnabled = atomic<Boolean?>(null)

    /**
     * When instance is null, or requestLogin returns false or null, fn is called here once with
     * true. When requestLogin returns true, fn is not called here.
     */
    fun runWhenAllowed(fn: (Boolean) -> Unit) {
        // Let the mudi callback take over when it is present and accepts;
        // otherwise allow immediately.
        if (NoopLoginCallback.instance?.requestLogin(fn) != true) fn(true)
    }

    /**
     * A non-empty config value wins. An empty one falls back to the AppConfig URL, and getUserUrl
     * follows the same rule.
     */
    fun getPrivacyUrl(): String  = ConfigManager.getConfig("privacy_url").ifEmpty { AppConfig.indexUrl }
    fun getUserUrl(): String     = ConfigManager.getConfig("user_url").ifEmpty { AppConfig.userUrl }

    /**
     * Requires a current activity, since the !! throws otherwise. Returns true only when a VIEW
     * intent resolves and the package lookup does not throw NameNotFoundException.
     */
    fun isPlayStoreInstalled(): Boolean {
        val activity = ActivityHolder.currentActivity()!!
        val pm = activity.packageManager
        if (Intent("android.intent.action.VIEW")
                .resolveActivity(pm) == null) return false
        return try { pm.getPackageInfo("com.android.vending", PackageManager.GET_ACTIVITIES); true }
        catch (_: PackageManager.NameNotFoundException) { false }
    }

    fun dismissDialogAsync() { TaskExecutor.execute { dismissDialog() } }

    fun dismissDialog() {
        progressDialog?.dismiss()
        progressDialog = null
    }

    /**
     * Uses the language of the first configured locale, or "en" when there is no current activity
     * or any step of the chain is null.
     */
    fun getSystemLanguage(): String =
        ActivityHolder.currentActivity()?.resources?.configuration?.locales?.get(0)?.language ?: "en"

    /**
     * Returns without showing anything while the activity is finishing. A showing dialog always
     * takes the new message, even a null one. A hidden dialog keeps its earlier message when
     * message is null.
     */
    fun showDialog(message: String?) {
        val activity = ActivityHolder.currentActivity()!!
        if (activity.isFinishing) return
        val dialog = progressDialog ?: ProgressDialog().also { progressDialog = it }
        if (dialog.isShowing) {
            dialog.setMessage(message)
        } else {
            if (message != null) dialog.setMessage(message)
            dialog.show()
        }
    }

    fun showDialogAsync(message: String? = null) { TaskExecutor.execute { showDialog(message) } }

    fun showToastAsync(txt: String) { TaskExecutor.execute { showToast(txt) } }

    fun showToast(str: String) {
        Toast.makeText(ActivityHolder.currentActivity()!!, str, Toast.LENGTH_SHORT).show()
    }

    fun forwardToMudi(json: String) { NoopLoginCallback.instance?.forwardJson(json) }

    fun reportEvent(name: String?, currency: String?, value: String?, isPurchase: Boolean) {
        // Only touches the mudi callback; no event is sent from here.
        NoopLoginCallback.instance
    }

    /**
     * The version gets a "-r" suffix, so "1.2.0" becomes "1.2.0-r". The returned object has null
     * ss and net until the posted fillDeviceInfo task runs.
     */
    fun createDeviceInfo(): DeviceInfo {
        val pkgv = "${StatsHelper.getPkgVersion()}-r"
        val deviceInfo = DeviceInfo(
            deviceId   = StatsHelper.getDid(),
            osVersion  = StatsHelper.getOsVersion(),
            deviceName = StatsHelper.getDeviceName(),
            pkgv       = pkgv,
        )

        // ss and net fill in asynchronously
        TaskExecutor.post { fillDeviceInfo(deviceInfo) }

        return deviceInfo
    }

    fun putStatusCode(requestCode: Int, observerId: Int) { statusCodes[requestCode] = observerId }

    /**
     * Needs a current activity when it runs, because the !! on currentActivity throws otherwise.
     */
    fun fillDeviceInfo(deviceInfo: DeviceInfo) {
        deviceInfo.ss  = StatsHelper.getScreenSize()
        deviceInfo.net = NetworkHelper.getNetwork(ActivityHolder.currentActivity()!!)
    }

    fun getSdkBaseUrl(): String = AppConfig.host

    fun handleJson(jsonStr: String) { TaskExecutor.execute { forwardToMudi(jsonStr) } }

    fun runWithMudiResult(fn: (Boolean) -> Unit) {
        TaskExecutor.execute { runWhenAllowed(fn) }
    }

    /**
     * Loads the image and shows the charge dialog with it; reports an error
     * when the image or the url is missing.
     */
    fun loadAndChargeImage(resName: String?, url: String?, type: ChargeType, times: String = "") {
        // Both names must be non-empty. Otherwise the error report includes the url and type
        // label, and no image is loaded.
        if (resName.isNullOrEmpty() || url.isNullOrEmpty()) {
            ErrorReporter.report(Exception("image or url is null, url=$url, type=${type.label()}"))
            return
        }
        ResourceHelper.loadBitmap(resName) { bmp -> chargeWithBitmap(url, type, times, bmp) }
    }

    fun chargeWithBitmap(url: String, type: ChargeType, times: String, bitmap: Bitmap?) {
        // A null bitmap produces no dialog and no error report.
        if (bitmap != null) AmountDialog().show(bitmap, url, type, times)
    }

    fun reportEventAsync(name: String?, currency: String?, value: String?, isPurchase: Boolean) {
        TaskExecutor.execute { reportEvent(name, currency, value, isPurchase) }
    }

    fun putPendingCode(orderId: Int, place: Int) { pendingCodes[orderId] = place }

    fun removePendingCode(orderId: Int) { pendingCodes.remove(orderId) }

    /**
     * Catches every Throwable, Errors included. It reports the failure and posts orderId with null
     * and true, so an observer waiting on that order still receives an event.
     */
    fun runSafely(orderId: Int, fn: () -> Unit) {
        try { fn() } catch (e: Throwable) {
            ErrorReporter.report(e)
            EventBus.post(orderId, null, true)
        }
    }

    /**
     * Whether Admob is enabled — reads the AdmobEnable meta-data
     * ("1" = enabled) once and caches the result.
     */
    fun isAdmobEnabled(context: Context): Boolean {
        // Two callers racing on the first read may both query the meta-data. Each stores the same
        // result, and later calls return the cached value.
        var v = admobEnabled.value
        if (v == null) {
            v = ResourceHelper.getMetaData("AdmobEnable") == "1"
            admobEnabled.value = v
        }
        return v
    }
}
