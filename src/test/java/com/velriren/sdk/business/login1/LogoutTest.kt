package com.velriren.sdk.business.login1

import android.app.Application
import com.velriren.backend.BackendState
import com.velriren.sdk.Velriren_DataLogin
import com.velriren.sdk.business.EventType
import com.velriren.sdk.business.ResultCode
import com.velriren.sdk.business.SdkCore
import com.velriren.sdk.business.login1.LoginTestSupport.await
import com.velriren.sdk.business.login1.LoginTestSupport.call
import com.velriren.sdk.business.login1.LoginTestSupport.text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LogoutTest {

    private fun uid(answer: Answer) = (answer.data as Velriren_DataLogin).uid

    private fun loggedIn(): String {
        val uid = uid(call(EventType.Login, "guest"))
        LoginTestSupport.awaitSession()
        return uid
    }

    @Test
    fun logoutKeepsTheAccountForTheNextLogin() {
        val manager = LoginTestSupport.start("login_types" to "guest,fb")
        val uid = loggedIn()
        assertEquals(uid, SdkCore.loginRecorder.userId.value)
        assertEquals(listOf<String>(), manager.currentUser!!.permissions)

        assertEquals(Answer(1, text(ResultCode.Success), null), call(EventType.Logout, false))
        assertFalse(SdkCore.loginRecorder.isLoggedIn())
        assertNull(manager.currentUser)

        assertEquals(uid, uid(call(EventType.Login, "guest")))
    }

    @Test
    fun logoutWithDeletionDeletesOnTheServer() {
        LoginTestSupport.start("login_types" to "guest")
        val uid = loggedIn()
        assertEquals(Answer(1, text(ResultCode.Success), null), call(EventType.Logout, true))
        assertFalse(uid in BackendState.accounts)
        assertFalse(SdkCore.loginRecorder.isLoggedIn())

        assertNotEquals(uid, uid(call(EventType.Login, "guest")))
    }

    @Test
    fun switchAccountLogsInWithTheOtherType() {
        val manager = LoginTestSupport.start("login_types" to "guest,fb")
        val guest = loggedIn()
        val switched = call(EventType.SwitchAccount, "fb")
        assertEquals(1, switched.code)
        assertNotEquals(guest, uid(switched))
        assertEquals(listOf("fb"), manager.currentUser!!.permissions)
        assertEquals(uid(switched), SdkCore.loginRecorder.userId.value)
        assertEquals(Answer(0, text(ResultCode.LoginNoSupport), null), call(EventType.SwitchAccount, "nothing"))
    }
}
