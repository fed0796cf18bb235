/*
 * Serves as a callback on an ad fill result: it settles on a fill state, builds an exchange
 * network model for the placement, and passes both to the fallback router with the request and
 * listener.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.placements.Placement

/**
 * Builds an exchange (marketplace) fallback network model for the placement and hands it,
 * together with the fill state, to the fallback router.
 */
internal class UnavailabilityFallbackHandler(
    private val dependencies: ServiceContext,
    private val placement: Placement,
    private val fallbackRouter: FallbackRouter,
    private val mediationRequest: MediationRequest,
    private val listener: PlacementRequestResult.ResultSource.FillListener
) : (AdFillResult) -> Unit {

    /**
     * Runs when the handler is called as a function, since the class implements (AdFillResult) ->
     * Unit.
     */
    override fun invoke(adFillResult: AdFillResult) {
        Logger.debug("UnavailabilityFallbackHandler - Loading the exchange fallback fill")
        // A missing fill state becomes a timed one stamped with the current time, so the model and
        // router never get null.
        val fillState = adFillResult.fillState ?: FillState.TimedFillState(dependencies.timeSource.currentTimeMillis)
        // Only ad type, placement id, name and line item id vary; every other argument is fixed.
        val fallbackModel = NetworkModel(
            Network.FYBERMARKETPLACE.canonicalName,
            -1,
            placement.adType,
            NetworkModel.EXCHANGE,
            placement.id,
            placement.name.toString(),
            emptyList(),
            emptyMap(),
            0.0,
            fillState.lineItemId,
            0.0,
            0.0,
            FallbackDefaults.NULL_DEMAND_ID,
            0
        )
        // The router gets the same fill state that supplied the model's line item id.
        fallbackRouter.handle(fallbackModel, mediationRequest, fillState, listener)
    }
}
