package com.velriren.sdk.business.login1

import android.app.AlertDialog
import android.app.Application
import com.velriren.backend.LoginRoutes
import com.velriren.sdk.business.EventType
import com.velriren.sdk.business.login1.LoginTestSupport.await
import com.velriren.sdk.business.login1.LoginTestSupport.call
import com.velriren.sdk.common.event.EventBus
import com.velriren.sdk.common.event.EventObserver
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AfterLoginTest {

    @Test
    fun noticeOfTheUserShowsAndServerOpeningToasts() {
        LoginTestSupport.start("login_types" to "guest", "server_opening" to "Servers open at 10:00")
        LoginRoutes.notices["*"] = LoginRoutes.Notice("Maintenance", "Back soon", force = true)
        assertEquals(1, call(EventType.Login).code)
        await("notice") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val notice = shadowOf(ShadowDialog.getLatestDialog() as AlertDialog)
        assertEquals("Maintenance", notice.title.toString())
        assertEquals("Back soon", notice.message.toString())
        await("server opening toast") { ShadowToast.getTextOfLatestToast() == "Servers open at 10:00" }
    }

    @Test
    fun banNoticeTakesTheBanPath() {
        LoginTestSupport.start("login_types" to "guest")
        val bans = mutableListOf<Any?>()
        EventBus.getEventQueue().addObservers(EventObserver<Any?> { _, data, _ -> bans += data }.listen(EventType.BanUser.ordinal))
        LoginRoutes.notices["*"] = LoginRoutes.Notice("Banned", "Contact support", force = true, ban = true)
        assertEquals(1, call(EventType.Login).code)
        await("ban") { bans.isNotEmpty() }
        assertEquals(LoginManager.Companion.BanUser("Banned", "Contact support", null, true), bans.single())
    }
}
