package com.velriren.sdk.business.login1

import android.app.Application
import com.velriren.backend.BackendState
import com.velriren.sdk.business.EventType
import com.velriren.sdk.business.ResultCode
import com.velriren.sdk.business.login1.LoginTestSupport.call
import com.velriren.sdk.business.login1.LoginTestSupport.text
import com.velriren.sdk.common.storage.StorageManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LinkTest {

    private fun loginAsGuest() {
        assertEquals(1, call(EventType.Login, "guest").code)
        LoginTestSupport.awaitSession()
    }

    @Test
    fun linkAndUnlinkAFacebookAccount() {
        val manager = LoginTestSupport.start("login_types" to "guest,fb")
        assertEquals(Answer(0, text(ResultCode.NotReady), null), call(EventType.Link, "fb"))
        assertEquals(Answer(0, text(ResultCode.NotReady), null), call(EventType.Unlink, "fb"))
        loginAsGuest()

        assertEquals(Answer(1, text(ResultCode.Success), null), call(EventType.Link, "fb"))
        assertEquals(listOf("fb"), manager.currentUser!!.permissions)
        // Already linked: answered without asking Facebook or the server again.
        assertEquals(Answer(1, text(ResultCode.Success), null), call(EventType.Link, "fb"))
        assertEquals(1, BackendState.received("/sdk/user1/link").size)

        assertEquals(Answer(0, text(ResultCode.LinkTypeInValid), null), call(EventType.Unlink, "guest"))
        assertEquals(Answer(0, text(ResultCode.LinkTypeInValid), null), call(EventType.Unlink, "gp"))
        assertEquals(Answer(1, text(ResultCode.Success), null), call(EventType.Unlink, "fb"))
        assertEquals(listOf<String>(), manager.currentUser!!.permissions)
    }

    @Test
    fun aFacebookAccountLinkedToAnotherUserIsLinkAlready() {
        val manager = LoginTestSupport.start("login_types" to "guest,fb")
        loginAsGuest()
        assertEquals(1, call(EventType.Link, "fb").code)
        assertEquals(1, call(EventType.Logout, false).code)
        StorageManager.instance().remove("s_token")
        loginAsGuest()

        assertEquals(Answer(2, text(ResultCode.LinkAlready), null), call(EventType.Link, "fb"))
        assertEquals(listOf<String>(), manager.currentUser!!.permissions)
    }
}
