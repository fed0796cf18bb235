/*
 * Runs the marketplace auction for a placement request and loads the ad it picks.
 * ProgrammaticNetworkInfoRetriever gathers bid tokens from programmatic adapters into a future.
 * AuctionAgent waits on that future, posts one JSON request with the tokens, the waterfall winner
 * and the exchange data, and parses the answer into an AuctionResponse subtype. AuctionAgentHelper
 * then fetches an exchange or programmatic response through the AdapterPool as a one-off
 * NetworkModel. Failures are carried as AuctionError, whose reason is the FallbackReason that
 * analytics reports.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.internal.Http
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.TrackingIdsUtils
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.internal.utils.ScreenUtils
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.mediation.NetworkResult
import com.fyber.fairbid.mediation.adapter.AdapterPool
import com.fyber.fairbid.mediation.config.Configuration
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.pmn.ProgrammaticNetworkAdapter
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.placements.Placement
import com.fyber.fairbid.sdk.placements.WaterfallAuditResult
import com.fyber.fairbid.sdk.session.UserSessionTracker
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/** Why an auction gave no winner; the reason names the fallback. */
sealed class AuctionError(message: String?, val reason: FallbackReason, cause: Throwable? = null) : Exception(message, cause) {
    class MediationFailure(message: String) : AuctionError(message, FallbackReason.MEDIATION_FAILURE)
    class NetworkFailure(message: String) : AuctionError(message, FallbackReason.NETWORK_FAILURE)
    class NoTmnFill : AuctionError("The auction chose a mediation fill that is not there", FallbackReason.NO_TMN_FILL)
    class MarketplaceDisabled : AuctionError("The marketplace is disabled for this ad type", FallbackReason.MARKETPLACE_DISABLED)
    class NoFill : AuctionError("The auction had no fill", FallbackReason.NO_FILL)
    class Generic(exception: Throwable) : AuctionError(exception.message, FallbackReason.GENERIC, exception)

    companion object {
        /**
         * An AuctionError passes through unchanged. Any other throwable is wrapped in Generic with
         * reason GENERIC, and a null one becomes Generic around an "Unknown error" exception.
         */
        fun from(error: Throwable?): AuctionError = error as? AuctionError ?: Generic(error ?: Exception("Unknown error"))
    }
}

/**
 * Every response keeps the times the auction started and ended, in the clock's milliseconds.
 */
sealed class AuctionResponse(val startedAt: Long, val endedAt: Long)
class NoAuctionResponse(startedAt: Long, endedAt: Long) : AuctionResponse(startedAt, endedAt)
class TmnFillResponse(startedAt: Long, endedAt: Long) : AuctionResponse(startedAt, endedAt)
class NoFillResponse(startedAt: Long, endedAt: Long) : AuctionResponse(startedAt, endedAt)
class ExchangeResponse(startedAt: Long, endedAt: Long, val price: Double, val markup: String?) : AuctionResponse(startedAt, endedAt)
class ProgrammaticResponse(
    startedAt: Long,
    endedAt: Long,
    val networkName: String,
    val instanceId: String,
    val price: Double,
    val markup: String
) : AuctionResponse(startedAt, endedAt)

/** Asks each programmatic adapter for its bid token; the future holds the tokens that came in time. */
class ProgrammaticNetworkInfoRetriever(private val adapterPool: AdapterPool, private val executorService: ScheduledExecutorService) {
    class NetworkInfo(val networkModel: NetworkModel, val token: String)

    fun retrieve(networkModels: List<NetworkModel>, mediationRequest: MediationRequest, timeoutMillis: Long): SettableFuture<List<NetworkInfo>> {
        val infos = SettableFuture.create<List<NetworkInfo>>()
        val answered = ConcurrentLinkedQueue<NetworkInfo>()
        /**
         * pending counts the adapters that have not answered yet. A null token still counts down
         * but adds nothing, so the future can be set with fewer infos than there are models.
         */
        val pending = AtomicInteger(networkModels.size)
        /**
         * With no models, no listener would ever count down, so the future is set at once. The
         * timeout task below is still scheduled.
         */
        if (networkModels.isEmpty()) infos.set(emptyList())
        /**
         * The cast expects each model's adapter to be a ProgrammaticNetworkAdapter; any other
         * adapter type throws ClassCastException here, on the caller's thread.
         */
        networkModels.forEach { networkModel ->
            (adapterPool.getAdapter(networkModel.name, true) as ProgrammaticNetworkAdapter)
                .programmaticToken(networkModel, mediationRequest)
                .addListener({ token, _ ->
                    token?.let { answered.add(NetworkInfo(networkModel, it)) }
                    // The last answer sets the future with all the tokens gathered.
                    if (pending.decrementAndGet() == 0) infos.set(answered.toList())
                }, executorService)
        }
        /**
         * After timeoutMillis, this task also sets the future with whatever has come in by then,
         * for example two of three tokens if one adapter is slow. Both this task and the last
         * listener call set.
         */
        executorService.schedule({ infos.set(answered.toList()) }, timeoutMillis, TimeUnit.MILLISECONDS)
        return infos
    }
}

/** Runs the auction at the marketplace URL once the programmatic tokens are in. */
class AuctionAgent(
    private val mediationRequest: MediationRequest,
    private val programmaticNetworkInfosFuture: SettableFuture<List<ProgrammaticNetworkInfoRetriever.NetworkInfo>>,
    private val placement: Placement,
    private val adUnit: AdUnit,
    private val exchangeData: Configuration,
    adapterPool: AdapterPool,
    private val executorService: ExecutorService,
    private val clockHelper: Utils.ClockHelper,
    idUtils: IdUtils,
    analyticsReporter: AnalyticsReporter,
    private val isExchangeFallback: Boolean,
    private val isRefresh: Boolean,
    private val fillState: FillState?,
    private val auctionResponseFuture: SettableFuture<AuctionResponse>
) {
    fun requestAuction(
        url: String,
        timeoutSeconds: Int,
        waterfallAuditResult: WaterfallAuditResult,
        disableMarketplace: Boolean,
        userSessionTracker: UserSessionTracker,
        trackingIdsUtils: TrackingIdsUtils,
        privacyHandler: PrivacyHandler,
        advertisingIdDisabled: Boolean
    ): SettableFuture<AuctionResponse> {
        // This is taken before waiting for the tokens, so the response's span from startedAt to
        // endedAt covers token gathering as well as the HTTP call.
        val startedAt = clockHelper.currentTimeMillis
        // All the work runs in this listener on executorService, and requestAuction returns the
        // response future at once.
        programmaticNetworkInfosFuture.addListener({ programmaticInfos, _ ->
            try {
                val request = JSONObject()
                    .put("placement_id", placement.id)
                    .put("ad_type", placement.adType.name)
                    .put("ad_unit_id", adUnit.id)
                    .put("request_id", mediationRequest.requestId)
                    .put("waterfall_winner", waterfallAuditResult.winner?.let {
                        JSONObject().put("network", it.networkModel.name).put("price", it.pricingValue)
                    })
                    .put("programmatic", JSONArray(programmaticInfos.orEmpty().map {
                        JSONObject().put("network", it.networkModel.name)
                            .put("instance_id", it.networkModel.instanceId)
                            .put("token", it.token)
                    }))
                    .put("exchange_data", JSONObject(exchangeData.values))
                    .put("disable_marketplace", disableMarketplace)
                    .put("advertising_id_disabled", advertisingIdDisabled)
                    .put("exchange_fallback", isExchangeFallback)
                    .put("refresh", isRefresh)
                    .put("line_item_id", fillState?.lineItemId)
                // The timeout is given in seconds and passed multiplied by 1000, so 3 becomes
                // 3000.
                val answer = JSONObject(Http.postJson(url, request, timeoutSeconds * 1000))
                auctionResponseFuture.set(parse(answer, startedAt, clockHelper.currentTimeMillis))
            } catch (error: Exception) {
                Logger.debug("AuctionAgent - auction request failed - $error")
                // Any exception, whether from HTTP, from building the JSON or from parse, ends up
                // in the response future instead of being thrown.
                auctionResponseFuture.setException(error)
            }
        }, executorService)
        return auctionResponseFuture
    }

    /**
     * getString and getDouble throw JSONException when a key is missing. An "exchange" answer
     * without "markup" therefore fails the future instead of giving a null markup, and an unknown
     * type fails it the same way.
     */
    private fun parse(answer: JSONObject, startedAt: Long, endedAt: Long): AuctionResponse = when (answer.getString("type")) {
        "tmn_fill" -> TmnFillResponse(startedAt, endedAt)
        "no_fill" -> NoFillResponse(startedAt, endedAt)
        "exchange" -> ExchangeResponse(startedAt, endedAt, answer.getDouble("price"), answer.getString("markup"))
        "programmatic" -> ProgrammaticResponse(
            startedAt, endedAt, answer.getString("network"), answer.getString("instance_id"),
            answer.getDouble("price"), answer.getString("markup")
        )
        else -> throw JSONException("Unknown auction response type: ${answer.getString("type")}")
    }
}

/** Holds the callback that a late result is reported to. */
class TaggedCallback(val tag: String, val owner: Any, val callback: (PlacementRequestResult) -> Unit)

/** Loads the ad that the auction chose, priced at the auction's price. */
class AuctionAgentHelper(
    private val placement: Placement,
    adUnit: AdUnit,
    private val mediationRequest: MediationRequest,
    private val adapterPool: AdapterPool,
    screenUtils: ScreenUtils,
    private val fetchResultFactory: FetchResult.Factory,
    analyticsReporter: AnalyticsReporter,
    clockHelper: Utils.ClockHelper,
    private val executorService: ExecutorService,
    isExchangeFallback: Boolean,
    val taggedCallback: TaggedCallback
) {
    /**
     * Exchange fills go to the marketplace network, with the placement's name as the instance id
     * and the fill state's line item id, if there is one.
     */
    fun fromExchangeResponse(response: ExchangeResponse, fillState: FillState?): SettableFuture<NetworkResult> =
        load(Network.FYBERMARKETPLACE.canonicalName, NetworkModel.EXCHANGE, placement.name, fillState?.lineItemId, response.price, response.markup)

    fun fromProgrammaticResponse(response: ProgrammaticResponse): SettableFuture<NetworkResult> =
        if (adapterPool.getAdapter(response.networkName, true) is ProgrammaticNetworkAdapter) {
            load(response.networkName, NetworkModel.PROGRAMMATIC, response.instanceId, null, response.price, response.markup)
        } else SettableFuture.create<NetworkResult>().apply {
            setException(AuctionError.NetworkFailure("No programmatic adapter for ${response.networkName}"))
        }

    /**
     * Builds a NetworkModel on the spot from the auction answer, with -1 as its second argument,
     * the auction price in two of its arguments and NULL_DEMAND_ID. It then fetches that model
     * with the markup on executorService.
     */
    private fun load(network: String, integrationType: Int, instanceId: String, lineItemId: String?, price: Double, markup: String?) =
        adapterPool.fetchNetworkResult(
            NetworkModel(
                network, -1, placement.adType, integrationType, placement.id, instanceId, emptyList(), emptyMap(),
                price, lineItemId, 0.0, price, FallbackDefaults.NULL_DEMAND_ID, 0
            ),
            fetchResultFactory,
            mediationRequest.requestId,
            executorService,
            markup
        )
}
