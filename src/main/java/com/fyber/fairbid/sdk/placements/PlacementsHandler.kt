/*
 * Starts placement requests and keeps the future of the latest one for each pair of placement id
 * and ad type, so it can be looked up later.
 */
package com.fyber.fairbid.sdk.placements

import com.fyber.fairbid.Action
import com.fyber.fairbid.PlacementRequest
import com.fyber.fairbid.PlacementRequestResult
import com.fyber.fairbid.ProgrammaticNetworkInfoRetriever
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.internal.Constants
import java.util.concurrent.ConcurrentHashMap

/** Starts placement requests and keeps the latest future of each placement and ad type. */
class PlacementsHandler {
    private val requestFutures =
        ConcurrentHashMap<Pair<Int, Constants.AdType>, SettableFuture<PlacementRequestResult>>()

    /**
     * Null when no request has been made for the pair; otherwise the latest request's future,
     * whether or not it has completed.
     */
    fun getAuditResultFuture(placementId: Int, adType: Constants.AdType): SettableFuture<PlacementRequestResult>? =
        requestFutures[placementId to adType]

    /**
     * The new future replaces any earlier one for the same pair. It is stored only after
     * requestPlacement returns, so a lookup during that call still sees the previous future. The
     * default action returns null.
     */
    fun request(
        placementRequest: PlacementRequest,
        adType: Constants.AdType,
        programmaticNetworkInfoRetriever: ProgrammaticNetworkInfoRetriever,
        onRequestStarted: Action<Int, Void> = Action { null }
    ): SettableFuture<PlacementRequestResult> =
        placementRequest.requestPlacement(onRequestStarted, adType, this, programmaticNetworkInfoRetriever)
            .also { requestFutures[placementRequest.placement.id to adType] = it }
}
