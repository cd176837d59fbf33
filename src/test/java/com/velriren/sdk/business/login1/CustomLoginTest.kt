package com.velriren.sdk.business.login1

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import com.velriren.backend.Backend
import com.velriren.backend.BackendState
import com.velriren.backend.LoginRoutes
import com.velriren.sdk.Velriren_DataLogin
import com.velriren.sdk.Velriren_ReceiverActivity
import com.velriren.sdk.appauth.Velriren_AuthorizationActivity
import com.velriren.sdk.business.EventType
import com.velriren.sdk.business.MetaConfig
import com.velriren.sdk.business.OnActivityResultData
import com.velriren.sdk.business.ResultCode
import com.velriren.sdk.business.fb.ActivityResultTracker
import com.velriren.sdk.business.login1.LoginTestSupport.await
import com.velriren.sdk.business.login1.LoginTestSupport.call
import com.velriren.sdk.business.login1.LoginTestSupport.callLater
import com.velriren.sdk.business.login1.LoginTestSupport.text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CustomLoginTest {

    private fun uid(answer: Answer) = (answer.data as Velriren_DataLogin).uid

    /** The latest dialog's text fields, filled in, then its OK pressed. */
    private fun submit(vararg values: String) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val custom = dialog.findViewById<ViewGroup>(android.R.id.custom)!!
        val column = custom.getChildAt(0) as LinearLayout
        val fields = (0 until column.childCount).map { column.getChildAt(it) as EditText }
        values.forEachIndexed { i, v -> fields[i].setText(v) }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun googleWebSignInThroughTheDeepLink() {
        LoginTestSupport.start("login_types" to "guest,gg")
        MetaConfig.webLoginEnabled = true
        val host = LoginTestSupport.activity
        val answers = callLater(EventType.Login, "gg")
        await("sign-in activity") { shadowOf(host).peekNextStartedActivityForResult() != null }
        val started = shadowOf(host).nextStartedActivityForResult
        assertEquals(6008, started.requestCode)
        val auth = Robolectric.buildActivity(Velriren_AuthorizationActivity::class.java, started.intent).setup()
        val page = shadowOf(auth.get()).nextStartedActivity
        assertTrue(page.dataString!!.startsWith("https://accounts.google.com/o/oauth2/v2/auth?"))
        assertTrue(page.data!!.getQueryParameter("redirect_uri")!!.endsWith("/sdk/user1/gg_web"))

        // What the Google page's redirect brings back through the deep link.
        val receiver = Robolectric.buildActivity(Velriren_ReceiverActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("velriren://gg_web?ret=1&id_token=google-user-7"))).create().get()
        val back = shadowOf(receiver).nextStartedActivity
        auth.pause().newIntent(back).resume()
        assertTrue(auth.get().isFinishing)
        val result = shadowOf(auth.get())
        ActivityResultTracker.instance.track(OnActivityResultData(6008, result.resultCode, result.resultIntent))

        await("login answer") { answers.isNotEmpty() }
        assertEquals(1, answers.single().code)
        assertEquals("google-user-7", BackendState.received("/sdk/user1/login").single().params["id_token"])
        assertEquals(listOf("gg"), LoginTestSupport.manager.currentUser!!.permissions)
    }

    @Test
    fun facebookCancelThenLogin() {
        LoginTestSupport.start("login_types" to "guest,fb")
        com.facebook.login.LoginManager.getInstance().cancelNextLogIn()
        assertEquals(Answer(0, text(ResultCode.LoginCancel), null), call(EventType.Login, "fb"))

        val answer = call(EventType.Login, "fb")
        assertEquals(1, answer.code)
        assertEquals("fb", BackendState.received("/sdk/user1/login").single().params["type"])
        assertEquals(listOf("fb"), LoginTestSupport.manager.currentUser!!.permissions)
    }

    @Test
    fun accountAndPasswordWithTheServersChecks() {
        LoginTestSupport.start("login_types" to "account")
        register("player_one", "secret12")
        val answers = callLater(EventType.Login, "account")
        await("account dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }

        submit("ab", "secret12")
        await("format answer") { ShadowToast.getTextOfLatestToast() == text(ResultCode.LoginFailAccountFormatError) }
        submit("player_one", "wrong-pwd")
        await("wrong password") { ShadowToast.getTextOfLatestToast() == text(ResultCode.LoginFailAccountNotExistOrPwdError) }
        assertTrue(answers.isEmpty())
        submit("player_one", "secret12")
        await("login answer") { answers.isNotEmpty() }
        assertEquals(1, answers.single().code)
        assertEquals("player_one", LoginTestSupport.manager.currentUser!!.getName())
        LoginTestSupport.drain()
        assertTrue(!ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun transferCodeLogsInToTheCodesAccount() {
        LoginTestSupport.start("login_types" to "guest,transfer")
        val owner = uid(call(EventType.Login, "guest"))
        LoginTestSupport.awaitSession()
        val code = call(EventType.TransferGet, com.velriren.sdk.Velriren_TransferInfoOptions("Hero", "r1", false))
        val info = code.data as com.velriren.sdk.Velriren_DataTransferInfo
        assertEquals(1, call(EventType.Logout, false).code)
        // As on another device: no account of its own to come back to.
        com.velriren.sdk.common.storage.StorageManager.instance().remove("s_token")

        val answers = callLater(EventType.Login, "transfer")
        await("transfer dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        submit(info.transferId, "nope")
        await("wrong code") { ShadowToast.getTextOfLatestToast() == text(ResultCode.LoginFailAccountNotExistOrPwdError) }
        submit(info.transferId, info.transferPwd)
        await("role confirmation") { (ShadowDialog.getLatestDialog() as AlertDialog).let { it.isShowing && it.getButton(AlertDialog.BUTTON_POSITIVE) != null && shadowOf(it).message?.toString() == "Hero (r1)" } }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        await("login answer") { answers.isNotEmpty() }
        assertEquals(owner, uid(answers.single()))
    }

    @Test
    fun aTypeWithoutProviderIsNotSupported() {
        LoginTestSupport.start("login_types" to "guest,huawei")
        assertEquals(Answer(0, text(ResultCode.LoginNoSupport), null), call(EventType.Login, "huawei"))
    }

    @Test
    fun tokenLoginNeedsAStoredSessionAndRefreshesAnExpiredOne() {
        LoginTestSupport.start("login_types" to "guest")
        assertEquals(Answer(0, text(ResultCode.LoginFail), null), call(EventType.Login, "token"))

        LoginRoutes.idTokenSeconds = -60
        val first = call(EventType.Login, "guest")
        // The app starts again: a new manager, the same stored session.
        val restarted = LoginTestSupport.restart()
        val again = call(EventType.Login, "token")
        assertEquals(1, again.code)
        assertEquals(uid(first), uid(again))
        assertNotEquals((first.data as Velriren_DataLogin).sid, (again.data as Velriren_DataLogin).sid)
        assertEquals("token", BackendState.received("/sdk/user1/login").single().params["type"])
        assertEquals(uid(first), restarted.currentUser!!.getToken())
    }

    private fun register(id: String, pwd: String) {
        fun param(v: String) = URLEncoder.encode(Base64.getEncoder().encodeToString(v.toByteArray()), "UTF-8")
        val body = "account_id=" + param(id) + "&account_pwd=" + param(pwd) + "&did=another-device"
        val conn = URL(Backend.url + "/sdk/user4/account_register").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.outputStream.use { it.write(body.toByteArray()) }
        assertEquals(200, conn.responseCode)
        conn.disconnect()
    }
}
