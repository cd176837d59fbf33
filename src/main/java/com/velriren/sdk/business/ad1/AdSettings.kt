/*
 * Runs ad loading and showing from the event queue. Each fullscreen format has its own Fullscreen
 * pool: preload fills it from networks that have no ad in it yet. A show runs a small auction: the
 * highest price wins and is told the runner-up's price, and the rest are told they lost and are
 * swept out. Banners use a parallel pool, plus shownBanner and wantedBanner, so a show that finds
 * nothing loaded waits for the next batch of loads. None of the mutable state is locked, so every
 * handler must run on the one queue thread.
 */
package com.velriren.sdk.business.ad1

import android.view.Gravity
import com.velriren.sdk.business.AppConfigLoader
import com.velriren.sdk.business.EventType
import com.velriren.sdk.business.ResultCode
import com.velriren.sdk.business.SessionCounters
import com.velriren.sdk.common.event.EventBus
import com.velriren.sdk.common.event.EventHandler
import com.velriren.sdk.common.event.EventManager
import com.velriren.sdk.common.event.EventReceiver
import com.velriren.sdk.common.event.ValueEventHandler
import com.velriren.sdk.common.logger.Logger3
import com.velriren.sdk.common.util.TimeUtil
import kotlinx.atomicfu.atomic

/**
 * The ad EventManager. Each format loads from every configured network (AdPlatforms.platforms;
 * app open from MAX alone); a show takes the loaded ad with the highest price, tells it it won and
 * the others they lost, and shows it for the scene (pname). Expired and lost ads are dropped before
 * each use. Revenue and clicks go to AdEventTracker. It all runs on the queue's (main) thread.
 */
object AdSettings : EventManager {
    /** The banner on screen: what its revenue is tracked as, and its scene. */
    val adInfo = atomic<AdInfo>(TrackedAd(AdUtils.typeBanner, ""))
    /**
     * Scene name of the banner on screen. A show while a banner is already up only updates this
     * value.
     */
    val placement = atomic("")

    enum class AdPosition(val gravity: Int) {
        Bottom(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL),
    }

    class BannerShowParams(val pname: String, val isShowBanner: Boolean)

    /** An ad as the trackers see it: its format (AdUtils.typeX) and the id of its show. */
    class TrackedAd(private val type: String, private val showId: String) : AdInfo {
        override fun getLabel(): String = type
        override fun getId(): String = showId
    }

    private val reward = Fullscreen(AdUtils.typeReward) { AdPlatforms.platforms.mapNotNull { it.createRewardPlatform() } }
    private val interstitial = Fullscreen(AdUtils.typeInterstitial) { AdPlatforms.platforms.mapNotNull { it.createInterstitialPlatform() } }
    private val appOpen = Fullscreen(AdUtils.typeAppOpen) { listOf(AdPlatforms.INSTANCE.maxPlatform) }

    /**
     * Bottom is the only position, so every banner is shown and destroyed at the bottom center.
     */
    private val position = AdPosition.Bottom
    private val banners = mutableListOf<LoadedAd>()
    /**
     * Counts the loads still running in the current banner batch. While it is above 0, loadBanners
     * starts nothing new.
     */
    private var bannerLoads = 0
    private var shownBanner: LoadedAd? = null
    /**
     * A show request that found no banner. It is replayed once a batch ends with at least one
     * banner loaded.
     */
    private var wantedBanner: BannerShowParams? = null

    /**
     * Preload events answer their call id through EventBus. Show events answer through the
     * request's fn instead.
     */
    override fun getHandlers(): List<EventHandler<*, *>> = listOf(
        ValueEventHandler<Boolean?>(EventType.AdAppOpenPreload.ordinal, { id, _, _ -> appOpen.preload(id) }),
        ValueEventHandler<Boolean?>(EventType.AdInterPreload.ordinal, { id, _, _ -> interstitial.preload(id) }),
        ValueEventHandler<Boolean?>(EventType.AdRewardPreload.ordinal, { id, _, _ -> reward.preload(id) }),
        EventReceiver<AdShowRequest>(EventType.AdAppOpenShow.ordinal) { _, request, _ -> appOpen.show(request) },
        EventReceiver<AdShowRequest>(EventType.AdInterShow.ordinal) { _, request, _ -> interstitial.show(request) },
        EventReceiver<AdShowRequest>(EventType.AdRewardShow.ordinal) { _, request, _ -> reward.show(request) },
        EventReceiver<Any?>(EventType.AdAppOpenStop.ordinal) { _, _, _ -> appOpen.clear() },
        EventReceiver<Any?>(EventType.AdBannerInit.ordinal) { _, _, _ -> loadBanners() },
        EventReceiver<BannerShowParams>(EventType.AdBannerShow.ordinal) { _, params, _ -> showBanner(params) },
        EventReceiver<Any?>(EventType.AdBannerHide.ordinal) { _, _, _ -> hideBanner() },
    )

    /** Starts a load; fn gets the ad, or null when it failed (also when load throws). */
    private fun <T> load(name: String, start: ((T?, Throwable?) -> Unit) -> Unit, fn: (T?) -> Unit) {
        // A failure callback and an exception thrown by start both end in fn(null), so each load
        // counts as finished once, as long as start calls back once.
        try {
            start { ad, e ->
                if (ad == null) Logger3.warn(e) { "ad load failed,$name" }
                fn(ad)
            }
        } catch (e: Exception) {
            Logger3.warn(e) { "ad load failed,$name" }
            fn(null)
        }
    }

    private class Fullscreen(val label: String, val platforms: () -> List<FullscreenPlatform>) {
        private val loaded = mutableListOf<FullscreenAd>()

        /** Loads from each network with no ad at hand, then answers the call id with the best ad's slot. */
        fun preload(id: Int) {
            drop()
            // Compares by identity, so a network whose ad is still held is skipped. That keeps at
            // most one ad per network in the pool.
            val toLoad = platforms().filter { p -> loaded.none { it.platform === p } }
            var left = toLoad.size
            // With nothing to load, the answer goes out at once. Otherwise the last callback to
            // return sends it.
            if (left == 0) answer(id)
            toLoad.forEach { p ->
                load(p.networkName, p::load) { ad ->
                    if (ad != null) loaded.add(ad)
                    // left drops by one per finished load, whether it succeeded or not. With 3
                    // networks, the answer is sent after the third callback.
                    if (--left == 0) answer(id)
                }
            }
        }

        fun show(request: AdShowRequest) {
            drop()
            // On a tie the first ad in list order wins, because maxByOrNull keeps the first
            // maximum.
            val winner = loaded.maxByOrNull { it.price }
            if (winner == null) {
                request.fn(0, AppConfigLoader.localize(ResultCode.NotReady), "")
                return
            }
            // The winner is removed before the runner-up is picked, so second is the best of the
            // rest.
            loaded.remove(winner)
            val second = loaded.maxByOrNull { it.price }
            // Second-price notice: a winner at 5.0 with the runner-up at 3.0 gets reportWin(3.0,
            // runner-up name). A winner with no rival gets its own price and an empty name.
            winner.reportWin(second?.price ?: winner.price, second?.name ?: "")
            // Every remaining ad loses. Ads that mark themselves lost, as BigoFullscreenAd does,
            // are removed by the drop below.
            loaded.forEach { it.reportLoss(winner.price, winner.name) }
            drop()
            // Each show gets a new id, which lets the trackers tie revenue and clicks to this
            // show.
            val listener = ShowListener(TrackedAd(label, AdUtils.generateId()), request, winner.platform.slotId)
            try {
                winner.platform.show(request, winner, listener)
            } catch (e: Exception) {
                // An exception from show is answered as Fail through the listener, whose guard
                // stops the request from being answered twice.
                listener.onError(e)
            }
        }

        /**
         * Drops every held ad without sending any loss notices.
         */
        fun clear() = loaded.clear()

        private fun drop() {
            val now = TimeUtil.now()
            // One clock value serves the whole sweep, so every ad is judged at the same instant.
            loaded.removeAll { it.isExpired(now) }
        }

        private fun answer(id: Int) {
            val best = loaded.maxByOrNull { it.price }
            // Answers 1 and Success with the best ad's slot id when the pool holds an ad, or 0 and
            // Fail with "" when it is empty.
            if (best != null) EventBus.post(id, 1, ResultCode.Success.ordinal, best.platform.slotId)
            else EventBus.post(id, 0, ResultCode.Fail.ordinal, "")
        }
    }

    /** Tracks one show and answers its request once: shown (a rewarded ad only with its reward) or not. */
    private class ShowListener(val info: AdInfo, val request: AdShowRequest, val slotId: String) : FullscreenListener {
        private var rewarded = false
        private var answered = false

        override fun onOpened(event: AdRevenue) {
            // Counted when the ad opens, not when the reward arrives, so a rewarded ad closed
            // early still counts.
            if (info.label == AdUtils.typeReward) SessionCounters.getInstance().addRewarded()
        }

        override fun onImpression(event: AdRevenue) = AdEventTracker.trackAdRevenue(info, event, request.pname)

        override fun onClicked(event: AdRevenue) = AdEventTracker.trackAdClick(info, event, request.pname)

        override fun onRewarded() {
            rewarded = true
        }

        override fun onClosed() {
            // Formats other than reward succeed on any close. A rewarded ad succeeds only if
            // onRewarded came first.
            if (rewarded || info.label != AdUtils.typeReward) answer(1, ResultCode.Success, slotId)
            else answer(0, ResultCode.Fail, "")
        }

        override fun onError(e: Exception) {
            Logger3.warn(e) { "ad show failed,${info.label}" }
            answer(0, ResultCode.Fail, "")
        }

        private fun answer(code: Int, resultCode: ResultCode, data: String) {
            // Only the first answer goes out, so an error after a close, or a close after an
            // error, is ignored.
            if (answered) return
            answered = true
            request.fn(code, AppConfigLoader.localize(resultCode), data)
        }
    }

    /** Loads a banner from each network with none at hand; a show waiting for one runs once all are back. */
    private fun loadBanners() {
        // A batch is already running, and its end will replay wantedBanner.
        if (bannerLoads > 0) return
        dropBanners()
        val toLoad = AdPlatforms.platforms.mapNotNull { it.createBannerPlatform() }
            .filter { p -> banners.none { it.networkName == p.networkName } }
        bannerLoads = toLoad.size
        toLoad.forEach { p ->
            load(p.networkName, p::load) { pad ->
                if (pad != null) banners.add(pad)
                // Only the batch's last callback may replay a waiting show, and only if some
                // banner loaded. If every load failed, wantedBanner stays for the next batch.
                if (--bannerLoads == 0 && banners.isNotEmpty()) wantedBanner?.let { showBanner(it) }
            }
        }
    }

    private fun showBanner(params: BannerShowParams) {
        if (!params.isShowBanner) {
            hideBanner()
            return
        }
        // A banner is already up, so only the scene changes and no new auction runs.
        if (shownBanner != null) {
            placement.value = params.pname
            return
        }
        dropBanners()
        val winner = banners.maxByOrNull { it.price }
        if (winner == null) {
            // Kept so the batch started below can show it when that batch ends.
            wantedBanner = params
            loadBanners()
            return
        }
        wantedBanner = null
        banners.remove(winner)
        val second = banners.maxByOrNull { it.price }
        // Same second-price notice as for fullscreen ads: the runner-up's price and name, or the
        // winner's own price and "".
        winner.notifyWin(second?.price ?: winner.price, second?.networkName ?: "")
        banners.forEach { it.notifyLoss(winner.price, winner.networkName) }
        dropBanners()
        // Each banner show gets a new id, so revenue tracking can tell one banner show from the
        // next.
        adInfo.value = TrackedAd(AdUtils.typeBanner, AdUtils.generateId())
        placement.value = params.pname
        shownBanner = winner
        try {
            winner.platform.show(winner, position)
        } catch (e: Exception) {
            Logger3.warn(e) { "banner show failed" }
            // The failed banner has already been removed from the pool, so it is not shown and not
            // reused.
            shownBanner = null
        }
    }

    private fun hideBanner() {
        // Hiding also cancels a show that is waiting for a load.
        wantedBanner = null
        val pad = shownBanner ?: return
        // Cleared before destroy is called, so the banner no longer counts as shown even if
        // destroy throws.
        shownBanner = null
        pad.platform.destroy(pad, position)
    }

    private fun dropBanners() {
        val now = TimeUtil.now()
        // Sweeps out expired banners using one clock value, the same way as the fullscreen pools.
        banners.removeAll { it.isExpired(now) }
    }
}
