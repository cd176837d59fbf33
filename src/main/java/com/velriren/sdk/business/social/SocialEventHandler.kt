/*
 * Serves three separate features from one EventManager. A/B config calls are answered from
 * Firebase Remote Config. Leaderboard boards, scores, rankings and names go through the SDK
 * server. Sharing uses the system share sheet. Calls (ValueEventHandler) get one reply each
 * through EventBus.post with a code, while receivers (EventReceiver) send none. The A/B state and
 * the board map are plain fields, shared by the handlers below without locking.
 */
package com.velriren.sdk.business.social

import android.content.ActivityNotFoundException
import android.content.Intent
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.velriren.sdk.Velriren_DataLbQuery
import com.velriren.sdk.Velriren_LbQueryInitOptions
import com.velriren.sdk.Velriren_LbUserUpdateOptions
import com.velriren.sdk.Velriren_SocialShareOptions
import com.velriren.sdk.business.ChargeApi
import com.velriren.sdk.business.ClientHolder
import com.velriren.sdk.business.EventType
import com.velriren.sdk.business.ResultCode
import com.velriren.sdk.business.init.RemoteConfigResult
import com.velriren.sdk.business.init.SdkInitializer
import com.velriren.sdk.common.ActivityHolder
import com.velriren.sdk.common.event.EventBus
import com.velriren.sdk.common.event.EventHandler
import com.velriren.sdk.common.event.EventHandlerContext
import com.velriren.sdk.common.event.EventManager
import com.velriren.sdk.common.event.EventReceiver
import com.velriren.sdk.common.event.ValueEventHandler
import com.velriren.sdk.common.executor.TaskExecutor
import com.velriren.sdk.common.http.HttpError
import com.velriren.sdk.common.http.HttpRequest
import com.velriren.sdk.common.http.HttpResponse
import com.velriren.sdk.common.logger.Logger2
import com.velriren.sdk.common.storage.StorageManager
import com.velriren.sdk.common.util.CommonUtils
import com.velriren.sdk.common.util.JsonUtils
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * The A/B test config (Firebase Remote Config), the online leaderboard (the SDK server's /sdk/api/lb*
 * endpoints) and the social share. SdkConfig.getEventHandlers() creates it; every handler runs on
 * the event queue's thread.
 */
class SocialEventHandler : EventManager {

    /** The A/B config fetch being waited for; each new run or stop makes the older one stale. */
    private var abtestRun = 0
    /**
     * True only between an online call and its answer; abtestConfigStop answers only while it is
     * set, so a stop with nothing open answers nothing.
     */
    private var abtestWaiting = false

    /** The board of each leaderboard type, set by lbQueryInit. */
    private val boards = mutableMapOf<Velriren_LbQueryInitOptions.Type, String>()

    /**
     * listen keeps lbQuery waiting until a board has been set, and lbUserUpdate until a login has
     * been dispatched; until then their work sits in pending.
     */
    override fun getHandlers(): List<EventHandler<*, *>> = listOf(
        ValueEventHandler(EventType.AbtestConfig.ordinal, ::abtestConfig),
        EventReceiver(EventType.AbtestConfigStop.ordinal, ::abtestConfigStop),
        ValueEventHandler(EventType.SocialShare.ordinal, ::socialShare),
        EventReceiver(EventType.LeaderboardQueryInit.ordinal, ::lbQueryInit),
        // The leaderboard waits for its board to be set; scores and user info also for the login.
        EventReceiver(EventType.LeaderboardScore.ordinal, ::lbScore)
            .listen(EventType.LeaderboardQueryInit.ordinal, EventType.Login.ordinal),
        ValueEventHandler(EventType.LeaderboardQuery.ordinal, ::lbQuery)
            .listen(EventType.LeaderboardQueryInit.ordinal),
        ValueEventHandler(EventType.LeaderboardUserUpdate.ordinal, ::lbUserUpdate)
            .listen(EventType.Login.ordinal),
    )

    // ── A/B test ──

    /**
     * data = (online, time). Offline answers the active config at once. Online fetches it with
     * `time` seconds as the fetch interval: a fetch refused as too early is sent again when the
     * refusal ends, until abtestConfigStop; the answer is the config activated by the fetch.
     */
    private fun abtestConfig(id: Int, data: Pair<Boolean, Int>, context: EventHandlerContext) {
        // Every reply goes to the AbtestConfig id, which this handler serves one call at a time,
        // so the run counter only ever tracks a single open call.
        val (online, time) = data
        if (!online) {
            // Offline answers from the already activated values only, with no fetch.
            EventBus.post(id, 1, ResultCode.Success.ordinal, activeConfig())
            return
        }
        abtestWaiting = true
        // Bumping the run first means a result from any earlier fetch fails the run check.
        fetchAbtest(++abtestRun, time, context)
    }

    private fun fetchAbtest(run: Int, time: Int, context: EventHandlerContext) {
        // A stale run stops here, which also ends the throttle retry loop once the call has been
        // answered or stopped.
        if (run != abtestRun) return
        // The observer's id is handed to fetchRemoteConfig, and the RemoteConfigResult it gets
        // comes back here with this run and interval.
        val resultId = context.eventQueue.addObserver<RemoteConfigResult> { _, result, ctx ->
            onAbtestFetched(run, time, result, ctx)
        }
        SdkInitializer().fetchRemoteConfig(resultId, time)
    }

    private fun onAbtestFetched(run: Int, time: Int, result: RemoteConfigResult, context: EventHandlerContext) {
        logger.info { "abtest fetch=$result" }
        // The result is logged even when it is stale, then dropped.
        if (run != abtestRun) return
        when (result.status) {
            1 -> answerAbtest(1, ResultCode.Success, activeConfig())
            2 -> {
                // For example, throttling that ends 30000 ms from now waits 30000 ms; an end
                // already past gives 0 and an immediate retry, never a negative delay.
                val wait = (result.throttleEndTimeMillis - System.currentTimeMillis()).coerceAtLeast(0)
                // The retry goes back through fetchAbtest, so a stop during the wait cancels it
                // through the run check.
                TaskExecutor.schedule(wait.toDuration(DurationUnit.MILLISECONDS)) { fetchAbtest(run, time, context) }
            }
            else -> answerAbtest(0, ResultCode.Fail, null)
        }
    }

    /** Stops the online fetch being waited for; its call is answered as failed. */
    private fun abtestConfigStop(id: Int, data: Any?, context: EventHandlerContext) {
        // Bumping the run drops any fetch result or scheduled retry still to come.
        abtestRun++
        if (abtestWaiting) answerAbtest(0, ResultCode.Fail, null)
    }

    private fun answerAbtest(code: Int, resultCode: ResultCode, config: Map<String, String>?) {
        // Clearing waiting and bumping the run mean that a later result of this fetch, or a later
        // stop, changes nothing.
        abtestWaiting = false
        abtestRun++
        EventBus.post(EventType.AbtestConfig.ordinal, code, resultCode.ordinal, config)
    }

    /**
     * Every key of the active config, with each value read as a string.
     */
    private fun activeConfig(): Map<String, String> =
        FirebaseRemoteConfig.getInstance().getAll().mapValues { it.value.asString() }

    // ── Social share ──

    /** Opens the system share sheet with the text and the url. */
    private fun socialShare(id: Int, options: Velriren_SocialShareOptions, context: EventHandlerContext) {
        // Without an activity the reply is NotReady and nothing opens.
        val activity = ActivityHolder.currentActivity()
        if (activity == null) {
            EventBus.post(id, 0, ResultCode.NotReady.ordinal)
            return
        }
        // Empty parts are dropped: text "Hi" with an empty url gives just "Hi", and with both set
        // they go on two lines.
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, listOf(options.text, options.url).filter { it.isNotEmpty() }.joinToString("\n"))
        try {
            // Success means the chooser opened, not that the user shared anything.
            activity.startActivity(Intent.createChooser(send, null))
            EventBus.post(id, 1, ResultCode.Success.ordinal)
        } catch (e: ActivityNotFoundException) {
            logger.warn(e) { "socialShare: no share target" }
            EventBus.post(id, 0, ResultCode.Fail.ordinal)
        }
    }

    // ── Leaderboard ──

    private fun lbQueryInit(id: Int, options: Velriren_LbQueryInitOptions, context: EventHandlerContext) {
        // Each type has one board, so a later init of the same type replaces it; no reply is sent.
        boards[options.type] = options.id
    }

    /** Sends the score to every board set; the server keeps each user's best. */
    private fun lbScore(id: Int, value: Int, context: EventHandlerContext) {
        // Every known board gets its own request; a failure is only logged, and the event gets no
        // reply.
        for (board in boards.values) {
            lbRequest("/sdk/api/lbScore", mapOf("id" to board, "score" to value)) { ret, _ ->
                if (ret != 1) logger.warn { "lbScore $board=$value failed" }
            }
        }
    }

    /**
     * data = (type, localOnly). Online: the board's ranking from the server, kept on the device.
     * Local only: the ranking kept from the last online query, without asking the server.
     */
    private fun lbQuery(id: Int, data: Pair<Velriren_LbQueryInitOptions.Type, Boolean>, context: EventHandlerContext) {
        val (type, localOnly) = data
        // A type with no board yet answers NotReady with an empty list.
        val board = boards[type]
        if (board == null) {
            EventBus.post(id, 0, ResultCode.NotReady.ordinal, emptyList<Velriren_DataLbQuery>())
            return
        }
        val storage = StorageManager.instance()
        // The kept ranking is stored per board, so types sharing a board share it.
        val key = "lb_query_$board"
        if (localOnly) {
            val kept = storage.getString(key)
            // When nothing has been kept yet, the answer is Fail with an empty list.
            if (kept == null) EventBus.post(id, 0, ResultCode.Fail.ordinal, emptyList<Velriren_DataLbQuery>())
            else EventBus.post(id, 1, ResultCode.Success.ordinal, CommonUtils.json().decodeFromString(entries, kept))
            return
        }
        lbRequest("/sdk/api/lbQuery", mapOf("id" to board, "type" to type.name)) { ret, content ->
            val list = content?.let { JsonUtils.getArray(it, "list") }
            // ret must be 1 and content must hold a list array; anything else answers Fail with an
            // empty list and leaves the kept ranking as it was.
            if (ret != 1 || list == null) {
                EventBus.post(id, 0, ResultCode.Fail.ordinal, emptyList<Velriren_DataLbQuery>())
                return@lbRequest
            }
            val ranking = CommonUtils.json().decodeFromJsonElement(entries, list)
            // The ranking is stored only after it decodes, so a later local query returns the last
            // decoded ranking.
            storage.putString(key, Velriren_DataLbQuery.encode(ranking))
            EventBus.post(id, 1, ResultCode.Success.ordinal, ranking)
        }
    }

    /** The name the user's entries show. */
    private fun lbUserUpdate(id: Int, options: Velriren_LbUserUpdateOptions, context: EventHandlerContext) {
        // Only ret 1 counts as success; the server's content is not used.
        lbRequest("/sdk/api/lbUser", mapOf("name" to options.name)) { ret, _ ->
            if (ret == 1) EventBus.post(id, 1, ResultCode.Success.ordinal)
            else EventBus.post(id, 0, ResultCode.Fail.ordinal)
        }
    }

    /** A leaderboard call in the user's session: fn(ret, content), ret 0 on any failure. */
    private fun lbRequest(path: String, params: Map<String, Any?>, fn: (Int, JsonObject?) -> Unit) {
        // Every failure path gives ret 0: an HTTP error, a missing or non-JSON body, or a body
        // without ret.
        ChargeApi.request(path, ClientHolder.client, HttpRequest("POST", ""), params, 7) { error: HttpError?, response: HttpResponse?, _ ->
            val body = response?.json?.value
            if (error != null || body == null) {
                logger.warn { "$path failed: ${error?.message}" }
                fn(0, null)
                return@request
            }
            // content is null when the body has none, so callers check it before use.
            fn(JsonUtils.getLong(body, "ret")?.toInt() ?: 0, JsonUtils.getObject(body, "content"))
        }
    }

    companion object {
        private val logger = Logger2(SocialEventHandler::class)
        /**
         * A single list serializer serves both the kept string and the server's array.
         */
        private val entries = ListSerializer(Velriren_DataLbQuery.serializer())
    }
}
