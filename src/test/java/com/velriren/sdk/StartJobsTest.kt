/*
 * Checks what starting the program sets up, and the plain start-time entries: platform, local
 * strings, privacy and user URLs, server time, translation and the back key's exit dialog. Each
 * test gets a fresh StartedSdk.start and finish. setUp applies no config, so a test that needs one
 * calls useConfig itself. Callback answers are collected in an Answers, waited for with await, and
 * compared as (code, message, data) triples.
 */
package com.velriren.sdk

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import com.velriren.backend.BackendState
import com.velriren.sdk.StartedSdk.Answers
import com.velriren.sdk.StartedSdk.await
import com.velriren.sdk.business.ResultCode
import com.velriren.sdk.common.ActivityHolder
import com.velriren.sdk.common.AppConfig
import com.velriren.sdk.common.storage.StorageManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

/** The start jobs through Velriren_UnityPlugin / Velriren_SDK with the program started. */
@RunWith(RobolectricTestRunner::class)
class StartJobsTest {
    /**
     * Localized text of a result code, matched against the answers' message.
     */
    private fun text(code: ResultCode) = StartedSdk.app.getString(code.textId)

    @Before
    fun setUp() {
        StartedSdk.start()
    }

    @After
    fun tearDown() = StartedSdk.finish()

    @Test
    fun appStartsQueueStartsAndPlatformAnswers() {
        assertTrue(StartedSdk.app is Velriren_Application)
        assertEquals(StartedSdk.app, ActivityHolder.appContext)
        assertEquals(AppConfig.crashReporter, Velriren_UnityPlugin.getPlatform())
        // A call reaches the handler the start attached (SdkConfig's SocialEventHandler, offline A/B config).
        val answers = Answers()
        Velriren_UnityPlugin.abtestConfig(10, 0, answers)
        await("abtest answer") { answers.list.isNotEmpty() }
        // Offline with nothing fetched, the A/B config answers success with "{}".
        assertEquals(listOf(Triple(1, text(ResultCode.Success), "{}")), answers.list)
    }

    @Test
    fun anotherActivityCreatedAfterTheGamesDoesNotStartTheSdkAgain() {
        ShadowLog.clear()
        Robolectric.buildActivity(Activity::class.java).setup()
        // idle runs pending work before the log is read, so a late duplicate start would still be
        // seen.
        StartedSdk.idle()
        assertFalse(ShadowLog.getLogs().any { "duplicate onCreate" in it.msg })
    }

    @Test
    fun localStringsAreKeptAndAMissingKeyIsEmpty() {
        Velriren_UnityPlugin.localSetString("coins", "120")
        assertEquals("120", Velriren_UnityPlugin.localGetString("coins"))
        // The value is stored in the "app" storage.
        assertEquals("120", StorageManager("app").getString("coins"))
        assertEquals("", Velriren_UnityPlugin.localGetString("never-set"))
    }

    @Test
    fun privacyAndUserUrlsComeFromConfigElseTheDefaults() {
        StartedSdk.useConfig("privacy_url" to "https://game.example/privacy", "user_url" to "https://game.example/terms")
        assertEquals("https://game.example/privacy", Velriren_UnityPlugin.getPrivacyURL())
        assertEquals("https://game.example/terms", Velriren_UnityPlugin.getUserURL())
        StartedSdk.useConfig()
        // The default config has neither key, so both URLs fall back to AppConfig.
        assertEquals(AppConfig.indexUrl, Velriren_UnityPlugin.getPrivacyURL())
        assertEquals(AppConfig.userUrl, Velriren_UnityPlugin.getUserURL())
    }

    @Test
    fun serverTimeElseCodeZeroForANonNumericBody() {
        val answers = Answers()
        val before = System.currentTimeMillis()
        Velriren_UnityPlugin.getTime1(answers)
        await("time") { answers.list.size == 1 }
        assertEquals(1, answers.list[0].first)
        // The server time is a millisecond value between the moment before the call and the check
        // after the answer.
        assertTrue(answers.list[0].third.toLong() in before..System.currentTimeMillis())

        // This makes the time route return a non-numeric body, which is answered with code 0, Fail
        // text and empty data.
        BackendState.clockUnavailable = true
        Velriren_UnityPlugin.getTime1(answers)
        await("no time") { answers.list.size == 2 }
        assertEquals(Triple(0, text(ResultCode.Fail), ""), answers.list[1])
    }

    @Test
    fun translationByTheServerAndEmptyTextFailsWithoutARequest() {
        val answers = Answers()
        Velriren_SDK.getTranslationString("hello", "ja", "en", answers::onFinish)
        await("translation") { answers.list.isNotEmpty() }
        // The backend's translation prefixes the text with the target language.
        assertEquals(Triple(1, text(ResultCode.Success), "[ja] hello"), answers.list[0])

        Velriren_SDK.getTranslationString("", "ja", "en", answers::onFinish)
        // Checked with no await: empty text is answered at once, and only the first call reached
        // /sdk/api1/translate.
        assertEquals(Triple(0, text(ResultCode.Fail), ""), answers.list[1])
        assertEquals(1, BackendState.received("/sdk/api1/translate").size)
    }

    @Test
    fun backKeyShowsTheExitDialog() {
        Velriren_UnityPlugin.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        val shadow = shadowOf(dialog)
        assertEquals(text(ResultCode.UIExitTitle), shadow.title)
        assertEquals(text(ResultCode.UIExitContent), shadow.message)
        assertEquals(text(ResultCode.UIButtonOK), dialog.getButton(DialogInterface.BUTTON_POSITIVE).text)
        // The negative button dismisses the dialog, and idle lets that dismissal finish before
        // isShowing is checked.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        StartedSdk.idle()
        assertFalse(dialog.isShowing)
    }
}
