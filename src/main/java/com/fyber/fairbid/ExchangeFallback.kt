/*
 * Loads a placement's exchange fill and keeps it until reset. ExchangeFallback moves from
 * NOT_LOADED to LOADING, then to LOADED or FAILED, and reset puts it back to NOT_LOADED;
 * requestFill starts a load only from NOT_LOADED. FallbackRouter fetches a model through the
 * AdapterPool and passes a non-null result to a FillListener on the completing thread.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.mediation.NetworkResult
import com.fyber.fairbid.mediation.adapter.AdapterPool
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.placements.Placement
import java.util.concurrent.Executor

class AdFillResult(val fillState: FillState?)

open class FillState(val lineItemId: String) {
    /**
     * The line item id is built from the timestamp, so 42 gives "timed-42".
     */
    class TimedFillState(val timestamp: Long) : FillState("timed-$timestamp")
}

object FallbackDefaults {
    const val NULL_DEMAND_ID = -1
}

/** Fetches a fallback model through its network's adapter and tells the listener the result. */
class FallbackRouter(private val adapterPool: AdapterPool, private val fetchResultFactory: FetchResult.Factory) {
    // Listeners run on the completing thread, so a fill that is already there is told before handle returns.
    private val directExecutor = Executor { it.run() }

    fun handle(
        networkModel: NetworkModel,
        mediationRequest: MediationRequest,
        fillState: FillState,
        listener: PlacementRequestResult.ResultSource.FillListener
    ) {
        Logger.debug("FallbackRouter - fetching ${networkModel.name} for line item ${fillState.lineItemId}")
        adapterPool.fetchNetworkResult(networkModel, fetchResultFactory, mediationRequest.requestId, directExecutor)
            .addListener({ networkResult, _ -> networkResult?.let { listener.onFill(it) } }, directExecutor)
    }
}

/** The placement's exchange fill, loaded on demand and kept until the next request resets it. */
class ExchangeFallback(
    private val dependencies: ServiceContext,
    private val placement: Placement,
    private val fallbackRouter: FallbackRouter
) {
    enum class State(val isFillAvailable: Boolean) { NOT_LOADED(false), LOADING(false), LOADED(true), FAILED(false) }

    /**
     * The fill listener writes these fields outside the lock, so they are volatile for other
     * threads to see the writes.
     */
    @Volatile private var state = State.NOT_LOADED
    @Volatile private var fill: NetworkResult? = null
    @Volatile private var auctionResponse: AuctionResponse? = null

    @Synchronized
    fun reset() {
        state = State.NOT_LOADED
        fill = null
        auctionResponse = null
    }

    fun state() = state

    fun pricingValue(): Double? = fill?.pricingValue

    fun auctionResponse() = auctionResponse

    /** Returns a loaded fill; when not loaded yet, loads it and returns it if it came at once. */
    fun requestFill(mediationRequest: MediationRequest, onFill: (NetworkResult) -> Unit): NetworkResult? {
        synchronized(this) {
            when (state) {
                // A loaded fill is handed to onFill as well as returned, so the caller receives it
                // both ways.
                State.LOADED -> return fill?.also(onFill)
                // Only NOT_LOADED starts a load. LOADING and FAILED return null, and FAILED stays
                // until reset is called.
                State.NOT_LOADED -> state = State.LOADING
                else -> return null
            }
        }
        val startedAt = dependencies.timeSource.currentTimeMillis
        val listener = object : PlacementRequestResult.ResultSource.FillListener {
            override fun onFill(networkResult: NetworkResult) {
                // A failed fetch moves the state to FAILED and does not call onFill.
                if (networkResult.fetchResult.isSuccess) {
                    fill = networkResult
                    auctionResponse = ExchangeResponse(startedAt, dependencies.timeSource.currentTimeMillis, networkResult.pricingValue, null)
                    state = State.LOADED
                    onFill(networkResult)
                } else {
                    state = State.FAILED
                }
            }
        }
        UnavailabilityFallbackHandler(dependencies, placement, fallbackRouter, mediationRequest, listener)(AdFillResult(null))
        // This is non-null only when the listener already ran and loaded the fill before this
        // line, as it can with FallbackRouter's direct executor. A fill that arrives later reaches
        // the caller only through onFill.
        return fill.takeIf { state == State.LOADED }
    }
}
