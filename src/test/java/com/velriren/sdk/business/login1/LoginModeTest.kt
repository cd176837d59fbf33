/*
 * Runs the login manager under Robolectric in two server-configured login modes and checks what a
 * Login call answers. Each test starts a fresh manager through LoginTestSupport.start with its own
 * config pairs. It then drives that manager with EventBus calls and inspects the backend
 * replacement's recorded requests, the client session and any shown dialog. The second test also
 * edits stored login values and calls restart, so that a new manager reads them as an app relaunch
 * would.
 */
package com.velriren.sdk.business.login1

import android.app.Application
import com.velriren.backend.BackendState
import com.velriren.sdk.Velriren_DataLogin
import com.velriren.sdk.business.EventType
import com.velriren.sdk.business.ResultCode
import com.velriren.sdk.business.SdkCore
import com.velriren.sdk.business.login1.LoginTestSupport.await
import com.velriren.sdk.business.login1.LoginTestSupport.call
import com.velriren.sdk.business.login1.LoginTestSupport.callLater
import com.velriren.sdk.business.login1.LoginTestSupport.text
import com.velriren.sdk.common.event.EventBus
import com.velriren.sdk.common.event.EventObserver
import com.velriren.sdk.common.storage.StorageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * The login mode is chosen once per process, when the login manager is first used: these run a login
 * manager of their own, as a program started with that server config (the job tests' program keeps
 * the server mode it chose).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LoginModeTest {

    /** The device/token login mode: the device's account, its token and user info, the region forwarded. */
    @Test
    fun deviceAccountGetsItsTokenAndRegionForwarded() {
        // login_mode 0 selects the device/token mode; region and country come from the server
        // config, and the region is what the FAIDReady listeners should receive.
        LoginTestSupport.start("login_mode" to "0", "region" to "jp", "country" to "JP")
        val forwarded = mutableListOf<Any?>()
        // The observer is added before the Login call so that a FAIDReady post sent during login
        // is not missed; it records every data value sent.
        EventBus.getEventQueue().addObservers(EventObserver<Any?> { _, data, _ -> forwarded += data }.listen(EventType.FAIDReady.ordinal))

        val answer = call(EventType.Login)
        assertEquals(1, answer.code)
        assertEquals(SdkCore.deviceInfo.deviceId, (answer.data as Velriren_DataLogin).uid)
        await("region forwarded") { forwarded.isNotEmpty() }
        // Exactly one FAIDReady post arrived, carrying the configured region.
        assertEquals(listOf<Any?>(3 to "jp"), forwarded)
        // Only the token request and then the info request hit the user endpoints, in that order.
        assertEquals(listOf("/sdk/user/token", "/sdk/user/info"), BackendState.receivedAll().map { it.path }.filter { it.startsWith("/sdk/user") })
        assertEquals(BackendState.accounts.values.single().session, SdkCore.session.token.value)
        // In this mode Link is refused with NotReady and SwitchAccount with LoginNoSupport, both
        // with code 0 and no data.
        assertEquals(Answer(0, text(ResultCode.NotReady), null), call(EventType.Link, "fb"))
        assertEquals(Answer(0, text(ResultCode.LoginNoSupport), null), call(EventType.SwitchAccount, "fb"))
    }

    @Test
    fun modeThreeLogsInWithTheFirstTypeUntilALogoutThenOffersTheTypes() {
        LoginTestSupport.start("login_mode" to "3", "login_types" to "fb,guest")
        assertEquals(1, call(EventType.Login).code)
        // The first entry of login_types, fb, is the one used, and no dialog is shown because no
        // choice was offered.
        assertEquals(listOf("fb"), LoginTestSupport.manager.currentUser!!.permissions)
        assertEquals(null, ShadowDialog.getLatestDialog())

        // The app starts again after a logout, which dropped the session and stored its flag.
        StorageManager.instance().remove("user_firebase")
        StorageManager.instance().putBoolean("logged_out", true)
        // restart keeps storage, so the new manager starts with both keys as set above.
        LoginTestSupport.restart()
        val answers = callLater(EventType.Login)
        await("login dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        // While the dialog waits for the user, no answer is sent, so the list stays empty.
        assertTrue(answers.isEmpty())
    }
}
