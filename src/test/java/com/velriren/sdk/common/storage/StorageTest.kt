/*
 * Checks that StorageManager and SqlStorage keep data across instances. A value written through
 * one StorageManager named app ends up in shared_prefs/app.xml and is read by a new instance. A
 * row inserted through one SqlStorage is queried back through another with the same name and
 * schema. setUp points ActivityHolder.appContext at the Robolectric application before any storage
 * is opened.
 */
package com.velriren.sdk.common.storage

import android.app.Application
import com.velriren.sdk.common.ActivityHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StorageTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        ActivityHolder.appContext = app
    }

    @Test
    fun storedValueIsOnDiskAndReadBackWhenReopened() {
        StorageManager("app").putString("k", "v1", true)
        // The file is read right after the call, so the value must already be on disk by then.
        assertTrue(File(app.dataDir, "shared_prefs/app.xml").readText().contains("v1"))
        assertEquals("v1", StorageManager("app").getString("k"))
        // The default instance is a different store, so k is not found there.
        assertNull(StorageManager.instance().getString("k"))
    }

    @Test
    fun sqlRowsAreReadBackWhenReopened() {
        val create = listOf("create table if not exists t(id integer primary key autoincrement, v text)")
        val answers = LinkedBlockingQueue<Any>()
        // Results come back through callbacks off the test thread, so they pass through a blocking
        // queue; the insert yields the new row id 1.
        SqlStorage("s", create).insert("insert into t values(null, ?)", arrayOf("a")) { answers.add(it!!) }
        assertEquals(1L, answers.poll(5, TimeUnit.SECONDS))
        SqlStorage("s", create).queryList("select * from t where id = ?", arrayOf(1L)) { answers.add(it!!) }
        assertEquals(listOf(mapOf("id" to 1L, "v" to "a")), answers.poll(5, TimeUnit.SECONDS))
    }
}
