package com.valrorel.nativecrashcatching

import android.app.Application
import com.valrorel.nativecrashcatching.entity.CrashInitData
import com.valrorel.nativecrashcatching.flowcrash.JavaCrashCatching
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FlowCrashLibTest {

    /** The native library is missing here: init still succeeds and the Java catcher is in place. */
    @Test
    fun javaCaptureRunsWithoutNativeLibraryAndStacksAreKeptByAppId() {
        val app = RuntimeEnvironment.getApplication()
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        try {
            val data = CrashInitData.getInstance().setAppId("app1").setBis("hwapp").setDoMain("example.invalid")
            var code = -1
            FlowCrashLib.getInstance().init(app, data) { c, _ -> code = c }
            assertEquals(1, code)
            assertTrue(Thread.getDefaultUncaughtExceptionHandler() is JavaCrashCatching)
            assertEquals(app.packageName, data.pname)

            val stored = File(app.getExternalFilesDir(""), "java_app1.log")
            stored.writeText("@#\$---\nTime:t\njava.lang.IllegalStateException: boom\n@#--\n--@#\n---@#\$\n")
            var java = ""
            var native = ""
            FlowCrashLib.getInstance().getErrStack("app1") { _, j, n -> java = j; native = n }
            assertTrue(java, java.contains("boom"))
            assertEquals("[]", native)
            FlowCrashLib.getInstance().getErrStack(app.packageName) { _, j, _ -> java = j }
            assertEquals("[]", java)
            FlowCrashLib.getInstance().delErrStack("app1")
            assertFalse(stored.exists())
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
    }
}
