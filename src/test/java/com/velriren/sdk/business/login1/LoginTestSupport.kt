/*
 * Shared setup for the login tests. start resets the backend replacement, builds and registers a
 * host activity, sets how result codes become texts, clears the login store keys, applies the
 * server config and starts the EventBus, then calls restart. restart can run again within a test
 * to imitate a relaunch: it keeps storage, clears the login events' handlers and dispatch state on
 * the queue, attaches a new LoginManager and posts Init. call and callLater post events with an
 * answer callback, and await, drain and useConfig hand over to StartedSdk.
 */
package com.velriren.sdk.business.login1

import android.app.Activity
import com.velriren.backend.Backend
import com.velriren.backend.BackendState
import com.velriren.backend.LoginRoutes
import com.velriren.sdk.StartedSdk
import com.velriren.sdk.business.EventType
import com.velriren.sdk.business.ResultCode
import com.velriren.sdk.business.SdkCore
import com.velriren.sdk.common.ActivityHolder
import com.velriren.sdk.common.ErrorReporter
import com.velriren.sdk.common.event.EventBus
import com.velriren.sdk.common.storage.StorageManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** One answer of an EventBus call: code, text, data. */
data class Answer(val code: Int, val msg: String, val data: Any?)

/**
 * The login area under Robolectric: the backend replacement, the server config as the client keeps
 * it, a host activity, and the login EventManager attached to the queue with Init done.
 */
object LoginTestSupport {
    /**
     * Set by start; being lateinit, reading it before start throws.
     */
    lateinit var activity: Activity

    /** The login manager of the running test. */
    lateinit var manager: LoginManager

    /**
     * Looks up the Android string resource of a ResultCode, the same text the resolver set in
     * start gives answers.
     */
    fun text(code: ResultCode): String = RuntimeEnvironment.getApplication().getString(code.textId)

    /** Events the login manager handles or listens to: their handlers are dropped between tests. */
    private val loginEvents = listOf(
        EventType.Login, EventType.Logout, EventType.LogoutNonUI, EventType.SetRegion, EventType.Link, EventType.Unlink,
        EventType.TransferGet, EventType.SwitchAccount, EventType.CustomerService, EventType.CustomerServiceDot,
        EventType.BanUser, EventType.PushRoleData, EventType.TransferSave, EventType.TransferLoad,
        EventType.ShowAccountCenter, EventType.CanLogout, EventType.Init,
    )

    /** SDK store keys of the login area: a test starts on a device that never logged in. */
    private val storeKeys = listOf("user_firebase", "s_token", "device_uid", "logged_out", "transfer_data")

    /**
     * Starts a fresh login manager for one test, on a fresh backend; config is the server config
     * (login_mode, login_types ...). Returns the manager.
     */
    fun start(vararg config: Pair<String, String>): LoginManager {
        Backend.start()
        BackendState.reset()
        LoginRoutes.reset()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        ActivityHolder.setActivity(activity)
        // Maps a numeric result code to its text; an index outside ResultCode.entries falls back
        // to Unknown's text.
        ErrorReporter.resultNameResolver.value = { rc -> text(ResultCode.entries.getOrNull(rc) ?: ResultCode.Unknown) }
        // Cleared before the config is applied and the manager starts, so every test begins with
        // no stored session or device id.
        storeKeys.forEach { StorageManager.instance().remove(it) }
        useConfig(*config)
        EventBus.start()
        return restart()
    }

    /** The app starting again: what the SDK stored stays, a new login manager takes over. */
    fun restart(): LoginManager {
        SdkCore.loginRecorder.reset()
        val queue = EventBus.getEventQueue()
        // Runs what is already queued before the old handlers' buckets are cleared and each login
        // event's dispatch is ended, so the new manager starts with none of them pending.
        drain()
        loginEvents.forEach { queue.clearBucket(it.ordinal); queue.endDispatch(it.ordinal) }
        manager = LoginManager()
        queue.attachManager(manager)
        // Init is posted and then drained, so the manager's Init handling has run before restart
        // returns.
        EventBus.post(EventType.Init.ordinal, null, true)
        drain()
        return manager
    }

    fun useConfig(vararg config: Pair<String, String>) = StartedSdk.useConfig(*config)

    fun drain() = StartedSdk.idle()

    fun await(what: String = "condition", done: () -> Boolean) = StartedSdk.await(what, done)

    /** Waits until the client holds the server session of the logged-in user (/sdk/user/info answered). */
    fun awaitSession() = await("session") {
        // The non-null check comes first, so a null token never counts as matching an account with
        // no session.
        SdkCore.session.token.value != null &&
            SdkCore.session.token.value == BackendState.accounts[SdkCore.loginRecorder.userId.value.orEmpty()]?.session
    }

    /** Calls event with data and waits for its answer. */
    fun call(event: EventType, data: Any? = null, act: () -> Unit = {}): Answer {
        val answers = mutableListOf<Answer>()
        // The callback fires when the bus answers; act runs after posting, so anything that must
        // happen while the call is pending goes there.
        EventBus.post(event.ordinal, data) { code, msg, d -> answers += Answer(code, msg, d) }
        act()
        await("answer to $event") { answers.isNotEmpty() }
        // single throws if two answers had already arrived by the time the wait ended.
        return answers.single()
    }

    /** Calls event with data without waiting; the answers land in the list returned. */
    fun callLater(event: EventType, data: Any? = null): MutableList<Answer> {
        val answers = mutableListOf<Answer>()
        EventBus.post(event.ordinal, data) { code, msg, d -> answers += Answer(code, msg, d) }
        // The callback fills the list later; read it after drain or await, and treat an empty list
        // as no answer yet.
        return answers
    }
}
