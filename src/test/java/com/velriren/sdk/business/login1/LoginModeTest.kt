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
import com.velriren.sdk.common.event.EventBus
import com.velriren.sdk.common.event.EventObserver
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DeviceLoginTest {

    @Test
    fun deviceAccountGetsItsTokenAndRegionForwarded() {
        LoginTestSupport.start("login_mode" to "0", "region" to "jp", "country" to "JP")
        val forwarded = mutableListOf<Any?>()
        EventBus.getEventQueue().addObservers(EventObserver<Any?> { _, data, _ -> forwarded += data }.listen(EventType.FAIDReady.ordinal))

        val answer = call(EventType.Login)
        assertEquals(1, answer.code)
        val uid = (answer.data as Velriren_DataLogin).uid
        assertEquals(SdkCore.deviceInfo.deviceId, uid)
        await("region forwarded") { forwarded.isNotEmpty() }
        assertEquals(listOf<Any?>(3 to "jp"), forwarded)
        assertEquals(1, BackendState.received("/sdk/user/token").size)
        assertEquals(BackendState.accounts.values.single().session, SdkCore.session.token.value)
        assertEquals(Answer(0, text(ResultCode.NotReady), null), call(EventType.Link, "fb"))
    }
}
