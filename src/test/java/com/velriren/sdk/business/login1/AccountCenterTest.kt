package com.velriren.sdk.business.login1

import android.app.AlertDialog
import android.app.Application
import com.velriren.backend.BackendState
import com.velriren.sdk.R
import com.velriren.sdk.business.EventType
import com.velriren.sdk.business.ResultCode
import com.velriren.sdk.business.SdkCore
import com.velriren.sdk.business.login1.LoginTestSupport.await
import com.velriren.sdk.business.login1.LoginTestSupport.call
import com.velriren.sdk.business.login1.LoginTestSupport.text
import com.velriren.sdk.common.event.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AccountCenterTest {

    private fun string(id: Int) = LoginTestSupport.activity.getString(id)

    private fun latest() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Opens the account center and picks the item with text id. */
    private fun pick(id: Int) {
        EventBus.post(EventType.ShowAccountCenter.ordinal)
        await("account center") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val center = shadowOf(latest())
        assertEquals(string(R.string.velriren_res_text_account_center_main_title), center.title.toString())
        center.clickOnItem(center.items.indexOfFirst { it.toString() == string(id) })
    }

    @Test
    fun itsActionsReachTransferLinkAndDelete() {
        val manager = LoginTestSupport.start("login_types" to "guest,fb")
        assertEquals(1, call(EventType.Login).code)
        LoginTestSupport.awaitSession()
        val uid = SdkCore.loginRecorder.userId.value!!

        pick(R.string.velriren_res_text_account_center_main_transfer)
        await("transfer code") { latest().let { it.isShowing && shadowOf(it).title == string(R.string.velriren_res_text_account_center_main_transfer) } }
        assertEquals(1, BackendState.received("/sdk/user3/transfer_token").size)

        pick(R.string.velriren_res_text_account_center_bind_title)
        val links = shadowOf(latest())
        assertEquals(listOf("fb - " + string(R.string.velriren_res_text_account_center_bind_bind)), links.items.map { it.toString() })
        links.clickOnItem(0)
        await("linked") { manager.currentUser!!.permissions == listOf("fb") }
        assertEquals(text(ResultCode.Success), ShadowToast.getTextOfLatestToast())

        pick(R.string.velriren_res_text_account_center_main_del_account)
        val delete = latest()
        assertEquals(string(R.string.velriren_res_text_account_center_del_title), shadowOf(delete).title.toString())
        delete.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        await("deleted") { uid !in BackendState.accounts && !SdkCore.loginRecorder.isLoggedIn() }
    }

    @Test
    fun recoveryAsksForTheTransferCode() {
        LoginTestSupport.start("login_types" to "guest,transfer")
        assertEquals(1, call(EventType.Login).code)
        pick(R.string.velriren_res_text_account_center_main_recovery)
        await("transfer code input") { latest().let { it.isShowing && shadowOf(it).title == string(R.string.velriren_res_text_account_center_main_recovery) } }
        latest().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        await("switch cancelled") { ShadowToast.getTextOfLatestToast() == text(ResultCode.LoginCancel) }
        assertTrue(SdkCore.loginRecorder.isLoggedIn())
        assertFalse(latest().isShowing)
    }
}
