package com.fyber.fairbid.mediation.pmn

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.mediation.adapter.NetworkAdapter
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.request.MediationRequest

/** A network that bids in the auction with a token instead of filling in the waterfall. */
interface ProgrammaticNetworkAdapter : NetworkAdapter {
    /**
     * Completes with the token that the auction request carries for this model.
     */
    fun programmaticToken(networkModel: NetworkModel, mediationRequest: MediationRequest): SettableFuture<String>
}
