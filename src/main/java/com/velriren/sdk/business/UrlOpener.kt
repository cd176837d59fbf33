package com.velriren.sdk.business

import com.velriren.sdk.business.mudi.NoopLoginCallback
import com.velriren.sdk.helper.dialog.NoticeDialog

object UrlOpener {

    /**
     * Open a url through the mudi callback when it handles it,
     * otherwise in a NoticeDialog.
     */
    fun openUrl(needDlg: Boolean, url: String, configJson: Any? = null) {
        // Falls through to the NoticeDialog when there is no callback or it returns false or null.
        if (NoopLoginCallback.instance?.openUrl(needDlg, url, configJson) == true) return
        NoticeDialog(null, "", needDlg).updateWith(url, configJson).show()
    }
}
