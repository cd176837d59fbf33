package com.velriren.sdk.business.login1

import android.app.Application
import android.app.Dialog
import android.view.View
import android.widget.CheckBox
import com.velriren.backend.BackendState
import com.velriren.sdk.R
import com.velriren.sdk.Velriren_DataLogin
import com.velriren.sdk.business.EventType
import com.velriren.sdk.business.ResultCode
import com.velriren.sdk.business.login1.LoginTestSupport.call
import com.velriren.sdk.business.login1.LoginTestSupport.callLater
import com.velriren.sdk.business.login1.LoginTestSupport.await
import com.velriren.sdk.business.login1.LoginTestSupport.text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LoginTest {

    private fun loginDialog(): Dialog = ShadowDialog.getLatestDialog()

    private fun Dialog.view(id: Int): View = findViewById(id)!!

    @Test
    fun loginDialogGuestThenSessionReused() {
        LoginTestSupport.start("login_mode" to "2", "login_types" to "guest,gg,fb")
        val answers = callLater(EventType.Login)
        await("login dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = loginDialog()
        assertEquals(View.VISIBLE, dialog.view(R.id.velriren_res_login_button_gg).visibility)
        assertEquals(View.GONE, dialog.view(R.id.velriren_res_login_button_cancel).visibility)
        val guest = dialog.view(R.id.velriren_res_login_button_guest)
        guest.performClick()
        // The agreement is not ticked yet: only a toast.
        assertTrue(dialog.isShowing)
        assertTrue(ShadowToast.getTextOfLatestToast().contains(LoginTestSupport.activity.getString(R.string.velriren_res_text_ui_login_checkbox_user_agreement)))
        (dialog.view(R.id.velriren_res_login_cb_def) as CheckBox).isChecked = true
        guest.performClick()
        await("login answer") { answers.isNotEmpty() }
        val first = answers.single()
        assertEquals(1, first.code)
        val login = first.data as Velriren_DataLogin
        assertTrue(login.uid in BackendState.accounts)
        assertNotEquals("", login.sid)
        await("user info") { BackendState.received("/sdk/user/info").isNotEmpty() }

        val again = call(EventType.Login)
        assertEquals(1, again.code)
        assertEquals(login.uid, (again.data as Velriren_DataLogin).uid)
        assertEquals(1, BackendState.received("/sdk/user1/token").size)
    }

    @Test
    fun cancellingTheLoginDialogIsLoginCancel() {
        LoginTestSupport.start("login_mode" to "2", "login_types" to "guest", "login_cancel" to "1")
        val answers = callLater(EventType.Login)
        await("login dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        loginDialog().view(R.id.velriren_res_login_button_cancel).performClick()
        await("login answer") { answers.isNotEmpty() }
        assertEquals(Answer(0, text(ResultCode.LoginCancel), null), answers.single())
    }
}
