package com.velriren.sdk.business.mudi

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import com.velriren.sdk.R
import com.velriren.sdk.business.EventType
import com.velriren.sdk.common.ActivityHolder
import com.velriren.sdk.common.event.EventBus
import com.velriren.sdk.common.event.EventManager
import com.velriren.sdk.common.event.ValueEventHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StoreGuideDialogTest {
    private lateinit var activity: Activity
    private val answers = mutableListOf<Any?>()

    private fun drain() = shadowOf(Looper.getMainLooper()).idle()

    private fun shown() = ShadowDialog.getLatestDialog() as AlertDialog

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        ActivityHolder.setActivity(activity)
    }

    @Test
    fun copyOpensTheStorePageAndCopiesTheText() {
        StoreGuideDialog().showStoreGuide("  Rate us 5 stars \n") { answers += it }
        val dialog = shown()
        assertEquals("Rate us 5 stars", dialog.findViewById<TextView>(R.id.tv_store_guide1_text)!!.text.toString())

        dialog.findViewById<Button>(R.id.btn_store_guide1_copy)!!.performClick()

        val intent = shadowOf(activity).nextStartedActivity
        assertEquals("com.android.vending", intent.`package`)
        assertEquals("https://play.google.com/store/apps/details?id=${activity.packageName}", intent.dataString)
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("Rate us 5 stars", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals(listOf<Any?>(true), answers)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun closeAnswersFalseAndOpensNothing() {
        StoreGuideDialog().showStoreGuide("text") { answers += it }
        shown().findViewById<Button>(R.id.btn_store_guide1_close)!!.performClick()

        assertEquals(listOf<Any?>(false), answers)
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        assertFalse(shown().isShowing)
    }

    @Test
    fun secondGuideAnswersStoreGuideSuccessHoweverItCloses() {
        // A StoreGuide call left open, as InitTask leaves it while the second guide shows.
        EventBus.start(object : EventManager {
            override fun getHandlers() = listOf(ValueEventHandler<Any?>(EventType.StoreGuide.ordinal, { _, _, _ -> }))
        })
        EventBus.post(EventType.StoreGuide.ordinal) { code, _, _ -> answers += code }
        drain()

        StoreGuideTwoDialog().showGuideDialog()
        shown().cancel()
        drain()

        assertEquals(listOf<Any?>(1), answers)
    }
}
