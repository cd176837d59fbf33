/*
 * Runs the UMP consent flow and reports its outcome to a callback as an integer code.
 * requestConsent first updates consent info, then loads the form if one is available, and shows it
 * only when the status is REQUIRED. Codes in the 1xx range stop at the info update or availability
 * check. 2xx codes mark a load error or a status that needs no form, and 3xx codes are results of
 * showing the form. checkAndRequestConsent skips everything when the ads application ID meta-data
 * is missing and tracks only 3xx results.
 */
package com.velriren.sdk.business.ad1

import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import com.velriren.sdk.business.SdkCore
import com.velriren.sdk.common.ActivityHolder
import com.velriren.sdk.common.ErrorReporter
import com.velriren.sdk.common.logger.Logger3
import com.velriren.sdk.helper.ResourceHelper

/**
 * 用户同意 (UMP consent) 请求.
 */
object ConsentManager {
    private fun describeLoad(consentInfo: ConsentInformation): String {
        return "doConsent loadConsentForm-" + consentInfo.consentStatus
    }

    private fun describeShow(consentInfo: ConsentInformation): String {
        return "doConsent show-" + consentInfo.consentStatus
    }

    /**
     * 检查并请求 consent
     */
    fun checkAndRequestConsent() {
        // Without the ads application ID meta-data the flow never starts and nothing is tracked.
        if (ResourceHelper.getMetaData("com.google.android.gms.ads.APPLICATION_ID").isEmpty()) return
        requestConsent {
            // 3xx: 表单展示的结果, 上报
            if (it in 300..399) {
                SdkCore.pushManager.value.trackEvent("js_consent", mapOf("tab_a" to it))
            }
        }
    }

    fun requestConsent(callback: (Int) -> Unit) {
        // Nested local functions let each stage run from the previous stage's success listener
        // with the same consentInfo and callback.
        fun loadConsentForm(consentInfo: ConsentInformation, callback: (Int) -> Unit) {
            fun showConsentForm(consentInfo: ConsentInformation, callback: (Int) -> Unit, consentForm: ConsentForm) {
                fun onFormDismissed(onConsentGatheringCompleteListener: (Int) -> Unit, consentInfo: ConsentInformation, e: FormError?) {
                    // A show error is reported and yields 300 without reading the status.
                    if (e != null) {
                        ErrorReporter.report(Exception("consent::show err-" + e.message))
                        onConsentGatheringCompleteListener(300)
                        return
                    }
                    Logger3.log { describeShow(consentInfo) }
                    // Returns 301 when the status is OBTAINED after the form closes, and 302 for
                    // anything else, such as still REQUIRED.
                    onConsentGatheringCompleteListener(when (consentInfo.consentStatus) {
                        ConsentInformation.ConsentStatus.OBTAINED -> 301
                        else -> 302
                    })
                }

                Logger3.log { describeLoad(consentInfo) }
                // Only REQUIRED shows the form. UNKNOWN returns 203, NOT_REQUIRED returns 202 and
                // OBTAINED returns 201, none of which show it.
                when (consentInfo.consentStatus) {
                    ConsentInformation.ConsentStatus.REQUIRED -> {
                        consentForm.show(ActivityHolder.currentActivity()!!) {
                            onFormDismissed(callback, consentInfo, it)
                        }
                    }

                    ConsentInformation.ConsentStatus.UNKNOWN -> callback(203)
                    ConsentInformation.ConsentStatus.NOT_REQUIRED -> callback(202)
                    ConsentInformation.ConsentStatus.OBTAINED -> callback(201)
                }
            }

            fun onLoadError(onConsentFormLoadFailureListener: (i: Int) -> Unit, formError: FormError) {
                ErrorReporter.report(Exception("consent::load err-" + formError.message))
                // 200 marks a form load failure.
                onConsentFormLoadFailureListener(200)
            }

            // 101 means the update succeeded but no form is available, so nothing is loaded.
            if (!consentInfo.isConsentFormAvailable) callback(101)
            else UserMessagingPlatform.loadConsentForm(ActivityHolder.currentActivity()!!, {
                showConsentForm(consentInfo, callback, it)
            }, {
                onLoadError(callback, it)
            })
        }

        fun onRequestError(onConsentInfoUpdateFailureListener: (Int) -> Unit, error: FormError) {
            ErrorReporter.report(Exception("consent::request err-" + error.message))
            onConsentInfoUpdateFailureListener(100)
        }

        // The parameters are built with no options set.
        val params = ConsentRequestParameters.Builder().build()
        val consentInfo = UserMessagingPlatform.getConsentInformation(ActivityHolder.currentActivity()!!)
        // Success moves on to the load stage, and failure reports the error and ends with code
        // 100.
        consentInfo.requestConsentInfoUpdate(ActivityHolder.activity!!, params, {
            loadConsentForm(consentInfo, callback)
        }, {
            onRequestError(callback, it)
        })
    }
}
