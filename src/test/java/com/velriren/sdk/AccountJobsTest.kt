/*
 * Robolectric tests that drive the account features through Velriren_UnityPlugin against the test
 * backend. Each test starts the SDK fresh, sets the login types and logs in. It then compares the
 * plugin's answers, as (code, text of a ResultCode, data) triples, with expected ones, and checks
 * which requests BackendState recorded. Dialogs, toasts and network answers arrive asynchronously,
 * so each check waits through await, which takes a label and a condition that must become true.
 */
package com.velriren.sdk

import android.app.AlertDialog
import android.content.Intent
import com.velriren.backend.Backend
import com.velriren.backend.BackendState
import com.velriren.sdk.StartedSdk.Answers
import com.velriren.sdk.StartedSdk.await
import com.velriren.sdk.business.ResultCode
import com.velriren.sdk.business.SdkCore
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The account jobs (link/unlink, transfer, account center, customer service) through UnityPlugin. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    private fun text(code: ResultCode) = LoginJobs.text(code)
    /**
     * In these tests code 1 goes with Success, 0 with a failure and 2 with LinkAlready. data
     * defaults to empty.
     */
    private fun answer(code: Int, rc: ResultCode, data: String = "") = Triple(code, text(rc), data)
    private fun link(type: String) = LoginJobs.answer { Velriren_UnityPlugin.link(type, it) }
    private fun unlink(type: String) = LoginJobs.answer { Velriren_UnityPlugin.unlink(type, it) }

    @Before
    fun setUp() {
        // Each test starts the SDK here and finishes it in tearDown, so no state carries over
        // between tests.
        StartedSdk.start()
    }

    @After
    fun tearDown() = StartedSdk.finish()

    @Test
    fun linkAndUnlinkShowInTheLinkedList() {
        // No one is logged in yet, so link and unlink both answer NotReady.
        LoginJobs.loggedOutDevice("login_types" to "guest,fb")
        assertEquals(answer(0, ResultCode.NotReady), link("fb"))
        assertEquals(answer(0, ResultCode.NotReady), unlink("fb"))
        assertEquals(1, LoginJobs.customLogin("guest").first)

        assertEquals(answer(1, ResultCode.Success), link("fb"))
        // linked() gives the linked types as JSON array text.
        assertEquals("[\"fb\"]", LoginJobs.linked())
        // Linked already: answered without asking Facebook or the server.
        assertEquals(answer(1, ResultCode.Success), link("fb"))
        // Two link calls reached the server only once.
        assertEquals(1, BackendState.received("/sdk/user1/link").size)

        // Unlinking a type that is not linked answers LinkTypeInValid, whether it is guest (the
        // login type here) or gp (not configured).
        assertEquals(answer(0, ResultCode.LinkTypeInValid), unlink("guest"))
        assertEquals(answer(0, ResultCode.LinkTypeInValid), unlink("gp"))
        assertEquals(answer(1, ResultCode.Success), unlink("fb"))
        assertEquals("[]", LoginJobs.linked())
    }

    @Test
    fun aProviderAccountLinkedToAnotherUserIsLinkAlready() {
        LoginJobs.loggedOutDevice("login_types" to "guest,fb")
        val fbUser = LoginJobs.uid(LoginJobs.customLogin("fb"))
        assertEquals(1, LoginJobs.answer { Velriren_UnityPlugin.logout(0, it) }.first)
        // After logout, logging in as guest gives a user other than the fb one.
        assertNotEquals(fbUser, LoginJobs.uid(LoginJobs.customLogin("guest")))

        // The fb account already belongs to another user, so linking it answers 2 with LinkAlready
        // and nothing gets linked.
        assertEquals(answer(2, ResultCode.LinkAlready), link("fb"))
        assertEquals("[]", LoginJobs.linked())
    }

    @Test
    fun transferInfoFromTheServerAndTheDataTheGameSaved() {
        LoginJobs.loggedOutDevice("login_types" to "guest")
        assertEquals(1, LoginJobs.customLogin("guest").first)
        val info = LoginJobs.answer { Velriren_UnityPlugin.getTransferInfo("r1", "Hero", 0, it) }
        assertEquals(1, info.first)
        val code = JSONObject(info.third)
        // The transfer request carried the current session token.
        assertEquals(SdkCore.session.token.value, BackendState.received("/sdk/user3/transfer_get").single().params["token"])
        // A second call with 0 gives the same answer, while 1 as the last argument gives a new
        // transferId.
        assertEquals(info, LoginJobs.answer { Velriren_UnityPlugin.getTransferInfo("r1", "Hero", 0, it) })
        val renewed = JSONObject(LoginJobs.answer { Velriren_UnityPlugin.getTransferInfo("r1", "Hero", 1, it) }.third)
        assertNotEquals(code.getString("transferId"), renewed.getString("transferId"))

        // Nothing is saved yet, so load fails. After transferSave, load answers with the saved
        // text as data.
        assertEquals(answer(0, ResultCode.Fail), LoginJobs.answer { Velriren_UnityPlugin.transferLoad(it) })
        assertEquals(answer(1, ResultCode.Success), LoginJobs.answer { Velriren_UnityPlugin.transferSave("slot-7", it) })
        assertEquals(answer(1, ResultCode.Success, "slot-7"), LoginJobs.answer { Velriren_UnityPlugin.transferLoad(it) })
    }

    /**
     * Account-center strings are looked up by name from their suffix.
     */
    private fun string(part: String) =
        StartedSdk.app.getString(StartedSdk.app.resources.getIdentifier("velriren_res_text_account_center_$part", "string", StartedSdk.app.packageName))

    private fun latest() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Opens the account center and picks its item of string part. */
    private fun pick(part: String) {
        Velriren_UnityPlugin.showAccountCenter()
        // The dialog appears asynchronously, so the test waits before reading it.
        await("account center") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val center = shadowOf(latest())
        assertEquals(string("main_title"), center.title.toString())
        // The center must list exactly these items, in this order.
        assertEquals(listOf("main_logout", "main_del_account", "main_transfer", "main_recovery", "bind_title").map(::string),
            center.items.map { it.toString() })
        center.clickOnItem(center.items.indexOfFirst { it.toString() == string(part) })
    }

    @Test
    fun accountCenterActionsReachTransferLinkRecoveryLogoutAndDelete() {
        LoginJobs.loggedOutDevice("login_types" to "guest,fb")
        val uid = LoginJobs.uid(LoginJobs.customLogin("guest"))

        pick("main_transfer")
        await("transfer code") { latest().isShowing && shadowOf(latest()).title == string("main_transfer") }
        // Opening transfer fetched one token and then showed a dialog titled with the transfer
        // string.
        assertEquals(1, BackendState.received("/sdk/user3/transfer_token").size)

        pick("bind_title")
        val links = shadowOf(latest())
        // Only fb is offered, and its item reads as the type followed by the bind label.
        assertEquals(listOf("fb - " + string("bind_bind")), links.items.map { it.toString() })
        links.clickOnItem(0)
        await("linked") { LoginJobs.linked() == "[\"fb\"]" }

        // Recovery logs in with a transfer code, whose input is the outside UI's (declined here).
        pick("main_recovery")
        // The recovery login fails with a LoginFail toast, and the user stays the same.
        await("recovery") { ShadowToast.getTextOfLatestToast() == text(ResultCode.LoginFail) }
        assertEquals(uid, SdkCore.loginRecorder.userId.value)

        pick("main_logout")
        await("logged out") { !SdkCore.loginRecorder.isLoggedIn() }
        // Logging in as guest again gives the same user, so logout kept the account.
        assertEquals(uid, LoginJobs.uid(LoginJobs.customLogin("guest")))
        pick("main_del_account")
        assertEquals(string("del_title"), shadowOf(latest()).title.toString())
        // Confirming the deletion must remove the account from the backend and log the user out.
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        await("deleted") { uid !in BackendState.accounts && !SdkCore.loginRecorder.isLoggedIn() }
    }

    @Test
    fun customerServiceOpensTheUsersPageAndTheRedDotComesFromItsUrl() {
        // The app config provides both customer-service URLs, pointing at the test backend.
        val urls = arrayOf("game_spirit_dot" to Backend.url + "/sdk/cs/dot?app=1", "game_spirit" to Backend.url + "/sdk/cs/page?app=1")
        LoginJobs.loggedOutDevice("login_types" to "guest", *urls)
        val uid = LoginJobs.uid(LoginJobs.customLogin("guest"))
        val dot = Answers()
        Velriren_UnityPlugin.getCustomerServiceDot(dot)
        // Answered once the game reports its role.
        Velriren_UnityPlugin.pushRoleInfo("r1", "Hero", "s1", "10")
        await("no reply") { dot.list.isNotEmpty() }
        // This user has no replies, so the dot answers 0 with Unknown.
        assertEquals(answer(0, ResultCode.Unknown), dot.list[0])
        // Once replies are marked for this user, the next dot request answers 1.
        BackendState.config["cs_replies"] = uid
        Velriren_UnityPlugin.getCustomerServiceDot(dot)
        await("red dot") { dot.list.size == 2 }
        assertEquals(answer(1, ResultCode.Success), dot.list[1])

        Velriren_UnityPlugin.showCustomerService("ja")
        val started = mutableListOf<Intent>()
        // Each started activity can be read only once, so every one is collected while waiting.
        await("page") { started += generateSequence { shadowOf(StartedSdk.activity).nextStartedActivity }; started.any { it.action == Intent.ACTION_VIEW } }
        // The page URL gains the user id as to and the language as lang.
        assertEquals(Backend.url + "/sdk/cs/page?app=1&to=$uid&lang=ja", started.single { it.action == Intent.ACTION_VIEW }.dataString)

        // Without the URLs in the config, the dot request answers Fail.
        StartedSdk.useConfig("login_types" to "guest")
        Velriren_UnityPlugin.getCustomerServiceDot(dot)
        await("no url") { dot.list.size == 3 }
        assertEquals(answer(0, ResultCode.Fail), dot.list[2])
    }
}
