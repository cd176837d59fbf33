/*
 * Shows a charge page from a URL in a full-screen, untitled DialogFragment whose WebView stays
 * hidden until the page finishes loading. showChargeUrl posts a failure event for an empty URL.
 * Otherwise it hands showFragment to TaskExecutor and passes the URL as the fragment tag, which
 * onCreateView reads back and loads. ChargeWebViewClient watches navigations. An https link opens
 * externally and posts a pending result, while a link whose host is "ty" maps its "ret" query
 * parameter to a Charge event. Either case dismisses the dialog, and cancelling the dialog posts a
 * cancel event.
 */
package com.velriren.sdk.business

import android.app.Activity
import android.app.DialogFragment
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.velriren.sdk.business.charge.UnfinishedCharge
import com.velriren.sdk.common.ActivityHolder
import com.velriren.sdk.common.ErrorReporter
import com.velriren.sdk.common.event.EventBus
import com.velriren.sdk.common.executor.TaskExecutor
import com.velriren.sdk.common.logger.Logger3
import com.velriren.sdk.helper.ResourceHelper
import com.safedk.android.utils.Logger

class ChargeWebDialog {
    /**
     * Holds the fragment so it can dismiss it once a navigation settles the charge outcome.
     */
    class ChargeWebViewClient(private val webView: WebView, private val dialog: ChargeDialogFragment) : WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            // 页面加载完成才显示
            webView.visibility = View.VISIBLE
        }

        /**
         * Returning true stops the WebView from loading the URL itself, while false lets every
         * other link load in place.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            val uri = request?.url
            val scheme = uri?.scheme
            val host = uri?.host
            val path = uri?.path
            val port = uri?.port
            val query = uri?.query
            val ret = uri?.getQueryParameter("ret")

            // The check is on the scheme prefix, so "https" matches and "http" does not.
            if (!scheme.isNullOrEmpty() && scheme.startsWith("https")) {
                // https 链接, 交给外部打开
                if (!SdkCore.config.skipUnfinishedCharge) {
                    UnfinishedCharge.start()
                }
                // 处理中
                EventBus.post(EventType.Charge.ordinal, 0, ResultCode.ChargeTransactionPending.ordinal)
                try {
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    // If currentActivity() is null the !! throws, and the catch reports it like
                    // any start failure, so the dialog is still dismissed below.
                    safeStartActivity(ActivityHolder.currentActivity()!!, intent)
                } catch (e: Throwable) {
                    ErrorReporter.report(e)
                }
                dialog.dismissAllowingStateLoss()
                return true
            }
            // Only non-https links reach this log.
            Logger3.log { buildUrlLog(uri, scheme, host, path, port, query, ret) }
            if (host == "ty") {
                val behavior = request?.url?.getQueryParameter("ret") ?: "0"
                when (behavior) {
                    "1" -> {
                        if (!SdkCore.config.skipUnfinishedCharge) {
                            UnfinishedCharge.start()
                        }
                        // Only ret=1 posts 1 as the second argument, paired with
                        // ResultCode.Success.
                        EventBus.post(EventType.Charge.ordinal, 1, ResultCode.Success.ordinal)
                    }
                    "2" -> {
                        //  取消支付
                        EventBus.post(EventType.Charge.ordinal, 0, ResultCode.ChargeTransactionCancel.ordinal)
                    }
                    "3" -> {
                        // 处理中
                        if (!SdkCore.config.skipUnfinishedCharge) {
                            UnfinishedCharge.start()
                        }
                        EventBus.post(EventType.Charge.ordinal, 0, ResultCode.ChargeTransactionPending.ordinal)
                    }
                    else -> {
                        EventBus.post(EventType.Charge.ordinal, 0, ResultCode.ChargeTransactionFail.ordinal)
                    }
                }
                // Every ret value posts one event and then closes the dialog.
                dialog.dismissAllowingStateLoss()
                return true
            }
            return false
        }

        companion object {
            private fun buildUrlLog(uri: Uri?, scheme: String?, host: String?, path: String?, port: Int?, query: String?, ret: String?): String {
                return "ty url=$uri ,scheme=$scheme, host=$host, path=$path, port=$port, query=$query, queryParam=$ret"
            }

            // 记录日志后启动 Activity, intent 为空时不启动
            fun safeStartActivity(activity: Activity, intent: Intent?) {
                Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V")
                if (intent == null) {
                    return
                }
                activity.startActivity(intent)
            }
        }
    }

    class ChargeDialogFragment : DialogFragment() {
        /**
         * Runs when the user cancels the dialog, such as with back or an outside touch, and not on
         * dismissAllowingStateLoss. This keeps it separate from the events posted by the web
         * client.
         */
        override fun onCancel(di: DialogInterface?) {
            EventBus.post(EventType.Charge.ordinal, 0, ResultCode.ChargeTransactionCancel.ordinal)
            super.onCancel(di)
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // Theme 0 keeps the default dialog theme and only drops the title bar.
            setStyle(STYLE_NO_TITLE, 0);
        }

        @Deprecated("Deprecated in Java")
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            // Inflates with a null parent, so the size comes from setLayout in onStart.
            val view = LayoutInflater.from(ActivityHolder.activity).inflate(ResourceHelper.getLayoutId(ActivityHolder.currentActivity()!!, "velriren_res_toyo_dialog"), null);
            val wb = view.findViewById<WebView>(ResourceHelper.getViewId(ActivityHolder.activity!!, "ty_wv_main"))!!
            // Stays hidden until ChargeWebViewClient.onPageFinished makes it visible.
            wb.visibility=View.GONE
            val ws = wb.settings;
            ws.javaScriptEnabled = true;
            // The client is set before loadUrl so the first navigation is already intercepted.
            wb.webViewClient = ChargeWebViewClient(wb, this)
            // tag is the URL that showFragment passed to show(), so no arguments bundle is needed.
            wb.loadUrl(tag);
            // Color 0 is fully transparent, matching the transparent window set in onStart.
            wb.setBackgroundColor(0)
            return view
        }

        override fun onStart() {
            super.onStart()
            // Done in onStart because the dialog and its window exist by then.
            val window = dialog.window
            //   不dim background
            window?.setBackgroundDrawableResource(android.R.color.transparent)
            //   全屏设置
            window?.setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT)
        }
    }

    private fun showFragment(fragment: ChargeDialogFragment, url: String) {
        fragment.show(ActivityHolder.currentActivity()!!.fragmentManager, url)
    }

    fun showChargeUrl(url: String) {
        BusinessUtil.dismissDialogAsync()
        val dialog: ChargeDialogFragment = ChargeDialogFragment()
        // The fragment created above is dropped in this case and no dialog appears.
        if (url.isEmpty()) {
            ErrorReporter.report(Exception("ty url is empty"))
            EventBus.post(EventType.Charge.ordinal, 0, ResultCode.ChargeTransactionFail.ordinal)
            return;
        }
        // The URL doubles as the fragment tag that onCreateView loads.
        TaskExecutor.execute { showFragment(dialog, url) }
    }
}
