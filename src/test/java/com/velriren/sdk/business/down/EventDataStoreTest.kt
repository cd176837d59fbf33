/*
 * Checks that EventDataStore keeps data across a restart and handles queued flushes, using two
 * subclasses that only record what acceptData receives. One test stores data, builds a second
 * store of the same name as after a restart and expects loadFromStorage to hand the same text over
 * again. The other stores twice while holding the store's lock and expects only the later data
 * applied, with no uncaught error. Data arrives on another thread, so waitFor polls for up to 5 s.
 */
package com.velriren.sdk.business.down

import android.app.Application
import com.velriren.sdk.common.ActivityHolder
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EventDataStoreTest {
    /** Keeps what it is given and leaves it pending (accepted, not yet applied). */
    private class Recording : EventDataStore("test_event") {
        /**
         * Copy-on-write because acceptData runs off the test thread while the test reads the list.
         */
        val accepted = CopyOnWriteArrayList<String>()
        override fun acceptData(data: String): Boolean {
            accepted += data
            return true
        }
    }

    /** Applies what it is given at once, as the segment store does. */
    private class Applying : EventDataStore("test_applied") {
        val applied = CopyOnWriteArrayList<String>()
        override fun acceptData(data: String): Boolean {
            applied += data
            return false
        }
    }

    private fun waitFor(store: Recording, n: Int) {
        val end = System.currentTimeMillis() + 5000
        // Returns quietly at the deadline; the assertions that follow are what fail when nothing
        // arrived.
        while (store.accepted.size < n && System.currentTimeMillis() < end) Thread.sleep(10)
    }

    @Before
    fun setUp() {
        // Set before each test because each test gets a new Application and the stores reach
        // storage through it.
        ActivityHolder.appContext = RuntimeEnvironment.getApplication()
    }

    @Test
    fun dataNotYetAppliedIsGivenAgainAfterARestartAsItWas() {
        val first = Recording()
        first.store("2", "{\"seg\":\"a,b\"}")
        waitFor(first, 1)

        // Same name, test_event, as the first store, so it reads what that store left pending.
        val afterRestart = Recording()
        afterRestart.loadFromStorage()
        waitFor(afterRestart, 1)

        assertEquals(listOf("{\"seg\":\"a,b\"}"), first.accepted)
        assertEquals(listOf("{\"seg\":\"a,b\"}"), afterRestart.accepted)
    }

    @Test
    fun twoStoresBeforeTheQueueRunsApplyTheLatestWithoutAnError() {
        val errors = CopyOnWriteArrayList<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> errors += e }
        try {
            val store = Applying()
            // Holding the store's lock keeps its queued flushes from running between the two.
            synchronized(store) {
                store.store("2", "a")
                store.store("3", "b")
            }
            // The queue runs in order, so the marker's data comes after both flushes.
            val marker = Recording()
            marker.store("1", "m")
            waitFor(marker, 1)
            // Extra time so a late third flush would still show up in applied before the check.
            Thread.sleep(200)
            assertEquals(listOf("b"), store.applied)
            assertEquals(listOf<Throwable>(), errors)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
    }
}
