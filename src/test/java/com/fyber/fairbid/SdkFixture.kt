package com.fyber.fairbid

import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.common.lifecycle.OnScreenAdTracker
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.TrackingIdsUtils
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.internal.utils.ScreenUtils
import com.fyber.fairbid.mediation.adapter.AdapterPool
import com.fyber.fairbid.mediation.config.Configuration
import com.fyber.fairbid.mediation.config.MediationConfig
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.placements.Placement
import com.fyber.fairbid.sdk.placements.PlacementsHandler
import com.fyber.fairbid.sdk.session.UserSessionTracker
import exchange.ExchangeServer
import org.json.JSONObject
import java.util.concurrent.Executors

/** Joins the SDK's parts for placement requests, with the exchange stand-in as events server. */
class SdkFixture(val server: ExchangeServer, sdkSettings: Map<String, Any?> = emptyMap()) {
    /** The real time, moved on by [offsetMillis]. */
    val clock = object : Utils.ClockHelper() {
        // Setting offsetMillis, e.g. to 61_000, makes every part built on this clock see time 61 s
        // later.
        override val currentTimeMillis get() = System.currentTimeMillis() + offsetMillis
    }
    /**
     * Volatile because pool threads read the clock the test thread changes.
     */
    @Volatile
    var offsetMillis = 0L
    /**
     * Shared by requests, event sending and the programmatic retriever; tests shut it down.
     */
    val executor = Executors.newScheduledThreadPool(4)
    val adapterPool = AdapterPool()
    val impressionsStore = ImpressionsStore(clock)
    val closeTracker = FullscreenCloseTracker()
    val fetchResultFactory = FetchResult.Factory(clock)
    val sdkConfiguration = Configuration(mapOf("events_url" to server.eventsUrl) + sdkSettings)
    val analyticsReporter = AnalyticsReporter(clock, EventSender(sdkConfiguration, executor), SessionDataProvider(clock), closeTracker)
    val placementsHandler = PlacementsHandler()
    val retriever = ProgrammaticNetworkInfoRetriever(adapterPool, executor)

    /**
     * The default MediationRequest uses the placement's own ad type and id, stamped with the
     * fixture clock's time.
     */
    fun placementRequest(
        placement: Placement,
        mediationRequest: MediationRequest = MediationRequest(placement.adType, placement.id, clock.currentTimeMillis)
    ) = PlacementRequest(
        placement, placement.defaultAdUnit, MediationConfig(sdkConfiguration, Configuration(mapOf("app" to "example"))),
        mediationRequest, clock, analyticsReporter, adapterPool, impressionsStore, executor, closeTracker, IdUtils(),
        TrackingIdsUtils(), PrivacyHandler(), ScreenUtils(), UserSessionTracker(), fetchResultFactory,
        ExchangeFallback(ServiceContext(clock), placement, FallbackRouter(adapterPool, fetchResultFactory)), OnScreenAdTracker()
    )

    /**
     * The ad type defaults to the placement's own; get() blocks until the request ends.
     */
    fun request(placementRequest: PlacementRequest, adType: Constants.AdType = placementRequest.placement.adType) =
        placementsHandler.request(placementRequest, adType, retriever).get()

    /** Waits up to 5 s for the events server to hold [count] events of that name for the placement; gives the last. */
    fun awaitEvent(name: String, placementId: Int, count: Int = 1): JSONObject {
        // Uses real time, not the shifted clock, so offsetMillis does not shorten the wait.
        val deadline = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < deadline) {
            val events = server.eventsNamed(name).filter { it.getInt("placement_id") == placementId }
            // count is 1-based in arrival order, so count 2 returns the second matching event.
            if (events.size >= count) return events[count - 1]
            // Polls every 20 ms.
            Thread.sleep(20)
        }
        throw AssertionError("No $name event #$count for placement $placementId")
    }

    companion object {
        /**
         * The given price fills both price positions of the model.
         */
        fun model(network: String, instanceId: String, price: Double, integrationType: Int = NetworkModel.TRADITIONAL) =
            NetworkModel(network, 1, Constants.AdType.INTERSTITIAL, integrationType, 1, instanceId, emptyList(), emptyMap(), price, null, 0.0, price, 0, 0)

        /**
         * The ad unit's id is ten times the placement id (placement 3 gives ad unit 30), and its
         * name follows "auid-<id>".
         */
        fun placement(id: Int, models: List<NetworkModel>, marketplaceUrl: String = "", adUnitSettings: Map<String, Any?> = emptyMap(), flags: Map<String, Any?> = emptyMap()) =
            Placement(id, "placement-$id", Constants.AdType.INTERSTITIAL, AdUnit(id * 10, "auid-$id", models, Configuration(adUnitSettings), marketplaceUrl), Configuration(flags))
    }
}
