package com.velriren.sdk.business.login1

import android.app.Application
import android.content.Intent
import com.velriren.backend.Backend
import com.velriren.backend.LoginRoutes
import com.velriren.sdk.business.EventType
import com.velriren.sdk.business.ResultCode
import com.velriren.sdk.business.SdkCore
import com.velriren.sdk.business.login1.LoginTestSupport.await
import com.velriren.sdk.business.login1.LoginTestSupport.call
import com.velriren.sdk.business.login1.LoginTestSupport.text
import com.velriren.sdk.common.event.EventBus
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CustomerServiceTest {

    @Test
    fun redDotAndPageOfTheUser() {
        Backend.start()
        LoginTestSupport.start("login_types" to "guest",
            "game_spirit_dot" to Backend.url + "/sdk/cs/dot?app=1", "game_spirit" to Backend.url + "/sdk/cs/page?app=1")
        assertEquals(1, call(EventType.Login).code)
        EventBus.post(EventType.PushRoleData.ordinal)
        val uid = SdkCore.loginRecorder.userId.value!!
        assertEquals(Answer(0, text(ResultCode.Unknown), null), call(EventType.CustomerServiceDot))
        LoginRoutes.serviceReplies += uid
        assertEquals(Answer(1, text(ResultCode.Success), null), call(EventType.CustomerServiceDot))

        EventBus.post(EventType.CustomerService.ordinal, "ja")
        val host = shadowOf(LoginTestSupport.activity)
        await("customer service page") { host.peekNextStartedActivity() != null }
        val page = host.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals(Backend.url + "/sdk/cs/page?app=1&to=$uid&lang=ja", page.dataString)
    }

    @Test
    fun redDotWithoutItsConfigFails() {
        LoginTestSupport.start("login_types" to "guest")
        assertEquals(1, call(EventType.Login).code)
        EventBus.post(EventType.PushRoleData.ordinal)
        assertEquals(Answer(0, text(ResultCode.Fail), null), call(EventType.CustomerServiceDot))
    }
}
