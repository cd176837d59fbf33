/*
 * Robolectric tests for the crash SDK. The first test checks that a second init call can succeed
 * after the first one answered failure. The second checks that the Java crash catcher finishes the
 * activities still open and then passes the throwable on to the handler installed before it. The
 * default handler is saved when the test object is created and restored after each test.
 */
package com.valrorel.nativecrashcatching

import android.app.Activity
import android.app.Application
import com.valrorel.nativecrashcatching.entity.CrashInitData
import com.valrorel.nativecrashcatching.flowcrash.JavaCrashCatching
import com.valrorel.nativecrashcatching.manager.CrashCatchingSDK
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CrashCatchingTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val crashHandler = Thread.getDefaultUncaughtExceptionHandler()

    /** The catcher installs itself as the default handler and ends the process: not in this JVM. */
    @After
    fun tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(crashHandler)
    }

    @Test
    fun initAfterAFailedOneStarts() {
        val answers = mutableListOf<Int>()
        val sdk = CrashCatchingSDK()
        val data = CrashInitData.getInstance().setBis("hwapp").setDoMain("https://example.com")
        // This data has no app id. The assertion expects 0 for this call and 1 once setAppId is
        // added.
        sdk.init(app, data) { ret, _ -> answers += ret }
        sdk.init(app, data.setAppId("1")) { ret, _ -> answers += ret }
        assertEquals(listOf(0, 1), answers)
    }

    @Test
    fun uncaughtThrowableGoesOnToThePreviousHandlerOnceOpenActivitiesFinish() {
        // The previous handler ends the thread's work as the system's ends the process.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> throw e }
        val catcher = JavaCrashCatching()
        catcher.init(app, "1")
        // The throwing handler was in place when init ran, so the test's own default can be
        // restored right away.
        Thread.setDefaultUncaughtExceptionHandler(crashHandler)
        // This activity is destroyed before the crash, so the catcher must not finish it.
        val closed = Robolectric.buildActivity(Activity::class.java).setup().destroy().get()
        val open = Robolectric.buildActivity(Activity::class.java).setup().get()
        val boom = RuntimeException("boom")
        // Because the earlier handler rethrows, getting back the same throwable object shows that
        // it was passed on.
        assertSame(boom, runCatching { catcher.uncaughtException(Thread.currentThread(), boom) }.exceptionOrNull())
        assertTrue(open.isFinishing)
        assertFalse(closed.isFinishing)
    }
}
