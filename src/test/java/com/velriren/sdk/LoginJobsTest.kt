/*
 * Drives the SDK's login flow end to end: the login dialog and its agreement check, custom login
 * types, login by stored session, Google web sign-in through the authorization and receiver
 * activities, logout and account deletion, account switching and the notices shown after login.
 * LoginJobs holds the shared helpers. loggedOutDevice resets the backend's login routes, applies
 * the config, runs init and logs out anyone still logged in, since the login manager and storage
 * outlive a test. answer waits for one callback, and loggedIn also waits until the client's
 * session token matches the one the backend holds. Assertions read backend calls from BackendState
 * and client state from SdkCore and the plugin.
 */
package com.velriren.sdk

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.CheckBox
import com.unity3d.player.UnityPlayer
import com.velriren.backend.BackendState
import com.velriren.backend.LoginRoutes
import com.velriren.sdk.StartedSdk.Answers
import com.velriren.sdk.StartedSdk.await
import com.velriren.sdk.appauth.Velriren_AuthorizationActivity
import com.velriren.sdk.business.EventType
import com.velriren.sdk.business.ResultCode
import com.velriren.sdk.business.SdkCore
import com.velriren.sdk.business.login1.LoginManager
import com.velriren.sdk.common.event.EventBus
import com.velriren.sdk.common.event.EventObserver
import com.velriren.sdk.common.storage.StorageManager
import com.velriren.sdk.overseassdk.bridge.unity.UnityBridge
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The program's login for a job test. The SDK starts once per JVM, so its login manager
 * (LoginManager.loginManager, server mode: login_mode is unset, 1, when it first chose) and what it
 * stored carry over from test to test: each test starts on a device that is logged out.
 */
internal object LoginJobs {
    /**
     * Resolves a ResultCode to the text the SDK puts in its answers.
     */
    fun text(code: ResultCode): String = StartedSdk.app.getString(code.textId)

    /** The server's config, init done, nobody logged in and no session, transfer data or device account stored. */
    fun loggedOutDevice(vararg config: Pair<String, String>) {
        // The order matters: routes are reset and the config is applied before init, so init reads
        // this test's config.
        LoginRoutes.reset()
        StartedSdk.useConfig(*config)
        answer { Velriren_UnityPlugin.init("{\"appv\":\"1.0.3\"}", it) }
        // Logs out only when the manager or the recorder still holds a user, and that logout must
        // answer 1.
        if (LoginManager.loginManager.currentUser != null || SdkCore.loginRecorder.isLoggedIn()) {
            assertEquals(1, answer { Velriren_UnityPlugin.logout(0, it) }.first)
        }
        // Removes the stored session, transfer data and device account, so nothing stored by an
        // earlier test can log this one in.
        listOf("s_token", "transfer_data", "device_uid").forEach { StorageManager.instance().remove(it) }
    }

    /** Calls a Unity entry with a callback and waits for its one answer. */
    fun answer(call: (Velriren_UnityCallback) -> Unit): Triple<Int, String, String> {
        val answers = Answers()
        call(answers)
        await("answer") { answers.list.isNotEmpty() }
        // single() fails if the entry has answered more than once by then.
        return answers.list.single()
    }

    fun uid(answer: Triple<Int, String, String>): String = JSONObject(answer.third).getString("uid")

    /** A login's answer, once the client holds the user's server session (/sdk/user/info answered) when it succeeded. */
    fun loggedIn(answer: Triple<Int, String, String>): Triple<Int, String, String> {
        // Only successful answers wait, and a failed one returns at once. The wait holds until the
        // client's token equals the session the backend stored for that uid.
        if (answer.first == 1) await("session") { SdkCore.session.token.value == BackendState.accounts[uid(answer)]?.session }
        return answer
    }

    fun customLogin(type: String) = loggedIn(answer { Velriren_UnityPlugin.customLogin(type, it, null) })

    fun login() = loggedIn(answer { Velriren_UnityPlugin.login(it, null) })

    /**
     * A JSON array string of linked types, such as ["fb"], or [] when logged out.
     */
    fun linked(): String = Velriren_UnityPlugin.getLinkedList()
}

/** The login jobs (login, logout, switch account, getUser, getLinkedList) through UnityPlugin / UnityBridge. */
@RunWith(RobolectricTestRunner::class)
class LoginJobsTest {
    private fun text(code: ResultCode) = LoginJobs.text(code)
    /**
     * The shape every failed answer is expected to have: code 0, the code's text and empty data.
     */
    private fun fail(code: ResultCode) = Triple(0, text(code), "")
    /**
     * Fails with a null-pointer error if the latest dialog lacks the view.
     */
    private fun dialogView(id: Int): View = ShadowDialog.getLatestDialog().findViewById(id)!!

    @Before
    fun setUp() {
        StartedSdk.start()
    }

    @After
    fun tearDown() = StartedSdk.finish()

    /**
     * With login_mode 2 the dialog is shown. Its buttons follow login_types, so gg, fb and guest
     * are visible and huawei and cancel are gone, since login_cancel is not set here.
     */
    @Test
    fun loginOffersTheConfiguredTypesAndGuestLogsInOnceForUnityBridge() {
        LoginJobs.loggedOutDevice("login_mode" to "2", "login_types" to "guest,gg,fb")
        UnityBridge.getInstance().init("GameObject", "1.0.3", "{}")
        // The init answer is the first message, so the login answer is awaited as the second.
        await("bridge init") { UnityPlayer.getSentMessages().size == 1 }
        UnityBridge.getInstance().login()
        await("login dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val buttons = listOf(R.id.velriren_res_login_button_gg, R.id.velriren_res_login_button_fb,
            R.id.velriren_res_login_button_guest, R.id.velriren_res_login_button_huawei, R.id.velriren_res_login_button_cancel)
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE, View.GONE), buttons.map { dialogView(it).visibility })
        // Not before the agreement is ticked: a toast, and the dialog stays.
        dialogView(R.id.velriren_res_login_button_guest).performClick()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(ShadowToast.getTextOfLatestToast().contains(StartedSdk.app.getString(R.string.velriren_res_text_ui_login_checkbox_user_agreement)))
        (dialogView(R.id.velriren_res_login_cb_def) as CheckBox).isChecked = true
        dialogView(R.id.velriren_res_login_button_guest).performClick()

        await("event 1") { UnityPlayer.getSentMessages().size == 2 }
        val sent = JSONObject(UnityPlayer.getSentMessages()[1].msg)
        assertEquals(1, sent.getInt("event"))
        val data = sent.getJSONObject("data")
        assertEquals(1 to text(ResultCode.Success), data.getInt("ret") to data.getString("msg"))
        assertTrue(data.getString("uid") in BackendState.accounts)
        await("user info") { BackendState.received("/sdk/user/info").isNotEmpty() }
        // Exactly one token call and one info call were made under /sdk/user, in that order.
        assertEquals(listOf("/sdk/user1/token", "/sdk/user/info"), BackendState.receivedAll().map { it.path }.filter { it.startsWith("/sdk/user") })

        // A second login answers with the session it has.
        val again = LoginJobs.answer { Velriren_UnityPlugin.login(it, null) }
        assertEquals(data.getString("uid"), LoginJobs.uid(again))
        // The repeated login made no new token request.
        assertEquals(1, BackendState.received("/sdk/user1/token").size)
    }

    /**
     * With login_cancel 1 the cancel button is offered. Cancelling the first login logs in with
     * fb, the first listed type, while cancelling a switch answers LoginCancel and leaves the user
     * as it was.
     */
    @Test
    fun cancellingTheDialogLogsInWithTheFirstTypeButCancelsASwitch() {
        LoginJobs.loggedOutDevice("login_mode" to "2", "login_types" to "fb,guest", "login_cancel" to "1")
        val login = Answers()
        Velriren_UnityPlugin.login(login, null)
        await("login dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        dialogView(R.id.velriren_res_login_button_cancel).performClick()
        await("login") { login.list.isNotEmpty() }
        assertEquals(1, login.list.single().first)
        assertEquals("[\"fb\"]", LoginJobs.linked())

        val switch = Answers()
        Velriren_UnityPlugin.switchAccount("", switch)
        await("switch dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        dialogView(R.id.velriren_res_login_button_cancel).performClick()
        await("switch") { switch.list.isNotEmpty() }
        assertEquals(fail(ResultCode.LoginCancel), switch.list.single())
        assertEquals(LoginJobs.uid(login.list.single()), SdkCore.loginRecorder.userId.value)
    }

    @Test
    fun customLoginByTypeAndByTheStoredSession() {
        LoginJobs.loggedOutDevice("login_types" to "guest,fb,account,transfer")
        // With nothing stored and nobody logged in, a token login fails.
        assertEquals(fail(ResultCode.LoginFail), LoginJobs.answer { Velriren_UnityPlugin.customLoginToken(it, null) })
        // Account, transfer code: their input is the outside UI's, which declines here. No provider for huawei.
        assertEquals(fail(ResultCode.LoginFail), LoginJobs.customLogin("account"))
        assertEquals(fail(ResultCode.LoginFail), LoginJobs.customLogin("transfer"))
        assertEquals(fail(ResultCode.LoginFail), LoginJobs.customLogin("huawei"))
        // None of the declined account logins reached the server.
        assertTrue(BackendState.received("/sdk/user4/account_login").isEmpty())

        val fb = LoginJobs.customLogin("fb")
        assertEquals(1, fb.first)
        assertEquals("fb", BackendState.received("/sdk/user1/login").single().params["type"])
        // As after the app starts again: nothing recorded, the session stored.
        LoginManager.loginManager.initialize()
        val token = LoginJobs.answer { Velriren_UnityPlugin.customLoginToken(it, null) }
        assertEquals(LoginJobs.uid(fb), LoginJobs.uid(token))
        await("user info") { BackendState.received("/sdk/user/info").size == 2 }

        assertEquals(1, LoginJobs.answer { Velriren_UnityPlugin.logout(0, it) }.first)
        val guest = LoginJobs.customLogin("guest")
        assertNotEquals(LoginJobs.uid(fb), LoginJobs.uid(guest))
        // A guest account lists no linked types.
        assertEquals("[]", LoginJobs.linked())
    }

    @Test
    fun googleSignsInOnTheWebAndComesBackThroughTheDeepLink() {
        LoginJobs.loggedOutDevice("login_types" to "guest,gg")
        val host = StartedSdk.activity
        val answers = Answers()
        Velriren_UnityPlugin.customLogin("gg", answers, null)
        val forResult = mutableListOf<ShadowActivity.IntentForResult>()
        // Every activity started for result is drained on each poll, because other starts may come
        // first; the sign-in start is the one with request code 6008.
        await("sign-in activity") { forResult += generateSequence { shadowOf(host).nextStartedActivityForResult }; forResult.any { it.requestCode == 6008 } }
        val started = forResult.single { it.requestCode == 6008 }
        // setup takes the authorization activity through create, start and resume, and it then
        // opens the browser page checked below.
        val auth = Robolectric.buildActivity(Velriren_AuthorizationActivity::class.java, started.intent).setup()
        val page = shadowOf(auth.get()).nextStartedActivity.data!!
        assertEquals("accounts.google.com", page.host)
        // The page's redirect goes back to the backend's gg_web route.
        assertTrue(page.getQueryParameter("redirect_uri")!!.endsWith("/sdk/user1/gg_web"))

        // The page's redirect opens the app's deep link, which brings the sign-in activity back.
        val receiver = Robolectric.buildActivity(Velriren_ReceiverActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("velriren://gg_web?ret=1&id_token=google-user-7"))).create().get()
        // The receiver's intent is delivered as a new intent to the paused authorization activity,
        // which then finishes with a result.
        auth.pause().newIntent(shadowOf(receiver).nextStartedActivity).resume()
        assertTrue(auth.get().isFinishing)
        // Its result reaches the game's activity, which hands it to the SDK.
        shadowOf(host).receiveResult(started.intent, shadowOf(auth.get()).resultCode, shadowOf(auth.get()).resultIntent)
        auth.pause().stop().destroy()

        await("login") { answers.list.isNotEmpty() }
        assertEquals(1, answers.list.single().first)
        // The id_token from the deep link is what the backend's login received.
        assertEquals("google-user-7", BackendState.received("/sdk/user1/login").single().params["id_token"])
        assertEquals("[\"gg\"]", LoginJobs.linked())
    }

    @Test
    fun getUserAndTheLinkedListFollowTheLogin() {
        LoginJobs.loggedOutDevice("login_types" to "guest,fb")
        val uid = LoginJobs.uid(LoginJobs.customLogin("fb"))
        val user = JSONObject(Velriren_UnityPlugin.getUser())
        // For an fb login only uid is filled; the profile fields are empty strings.
        assertEquals(listOf(uid, "", "", "", ""), listOf("uid", "displayName", "photoUrl", "region", "country").map { user.getString(it) })
        assertEquals("[\"fb\"]", LoginJobs.linked())

        assertEquals(1, LoginJobs.answer { Velriren_UnityPlugin.logout(0, it) }.first)
        assertEquals("", JSONObject(Velriren_UnityPlugin.getUser()).getString("uid"))
        assertEquals("[]", LoginJobs.linked())
    }

    @Test
    fun logoutKeepsTheAccountAndDeletionRemovesIt() {
        LoginJobs.loggedOutDevice("login_types" to "guest")
        val uid = LoginJobs.uid(LoginJobs.customLogin("guest"))
        // logout(0) keeps the account on the server, so the next login returns the same uid.
        // logout(1) below calls /sdk/user1/del and removes the account, so the login after it
        // creates a new one.
        assertEquals(Triple(1, text(ResultCode.Success), ""), LoginJobs.answer { Velriren_UnityPlugin.logout(0, it) })
        assertFalse(SdkCore.loginRecorder.isLoggedIn())
        assertEquals(uid, LoginJobs.uid(LoginJobs.login()))

        assertEquals(Triple(1, text(ResultCode.Success), ""), LoginJobs.answer { Velriren_UnityPlugin.logout(1, it) })
        assertEquals(1, BackendState.received("/sdk/user1/del").size)
        assertFalse(uid in BackendState.accounts)
        assertNotEquals(uid, LoginJobs.uid(LoginJobs.login()))
    }

    @Test
    fun switchAccountLogsInWithTheType() {
        LoginJobs.loggedOutDevice("login_types" to "guest,fb")
        val guest = LoginJobs.uid(LoginJobs.customLogin("guest"))
        val switched = LoginJobs.answer { Velriren_UnityPlugin.switchAccount("fb", it) }
        assertEquals(1, switched.first)
        assertNotEquals(guest, LoginJobs.uid(switched))
        assertEquals(LoginJobs.uid(switched), SdkCore.loginRecorder.userId.value)
        assertEquals("[\"fb\"]", LoginJobs.linked())
        // A type the SDK does not know answers LoginNoSupport.
        assertEquals(fail(ResultCode.LoginNoSupport), LoginJobs.answer { Velriren_UnityPlugin.switchAccount("nothing", it) })
    }

    @Test
    fun afterLoginTheNoticeDialogTheServerOpeningToastAndTheBanPath() {
        LoginJobs.loggedOutDevice("login_types" to "guest", "server_opening" to "Servers open at 10:00",
            "notice_title" to "Maintenance", "notice" to "Back soon")
        assertEquals(1, LoginJobs.customLogin("guest").first)
        // The notice dialog and the server-opening toast both follow the login answer, so each one
        // is awaited.
        await("notice") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val notice = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Maintenance" to "Back soon", shadowOf(notice).title.toString() to shadowOf(notice).message.toString())
        await("server opening") { ShadowToast.getTextOfLatestToast() == "Servers open at 10:00" }
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        // A ban notice is no notice dialog: it goes to BanUser, handled once the game reports its role.
        assertEquals(1, LoginJobs.answer { Velriren_UnityPlugin.logout(0, it) }.first)
        // ban_user 1 turns the same notice into a BanUser event instead of a dialog.
        StartedSdk.useConfig("login_types" to "guest", "notice_title" to "Banned", "notice" to "Contact us", "ban_user" to "1")
        val bans = mutableListOf<Any?>()
        // The observer is added only around this login and removed after it, so it does not
        // outlive the test.
        val observer = EventObserver<Any?> { _, data, _ -> bans += data }.listen(EventType.BanUser.ordinal)
        EventBus.getEventQueue().addObservers(observer)
        assertEquals(1, LoginJobs.customLogin("guest").first)
        await("ban") { bans.isNotEmpty() }
        EventBus.getEventQueue().removeObserver(observer)
        // The event data must equal a BanUser built from the notice title and text.
        assertEquals(LoginManager.Companion.BanUser("Banned", "Contact us", null, false), bans.single())
        // The first notice was dismissed and no new dialog opened, so the latest dialog is still
        // that notice.
        assertFalse(notice.isShowing)
        assertTrue(ShadowDialog.getLatestDialog() === notice)
    }
}
