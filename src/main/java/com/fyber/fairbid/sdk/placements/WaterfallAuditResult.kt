/*
 * Collects what one placement request produced: the winner if there is one, the start and end
 * times, the network results and the waterfall's instance fetches when present.
 */
package com.fyber.fairbid.sdk.placements

import com.fyber.fairbid.AdUnit
import com.fyber.fairbid.Waterfall
import com.fyber.fairbid.mediation.NetworkResult
import com.fyber.fairbid.mediation.request.MediationRequest

/** What the waterfall and the non-traditional networks gave, ordered by pricing value. */
class WaterfallAuditResult(
    val placement: Placement,
    val adUnit: AdUnit,
    val mediationRequest: MediationRequest,
    val winner: NetworkResult?,
    val startedAt: Long,
    val endedAt: Long,
    val networkResults: List<NetworkResult>,
    val instanceFetches: List<Waterfall.InstanceFetch>?
) {
    /**
     * The winner itself; as in hasMediationFill, null means no fill.
     */
    fun mediationFallbackResult(): NetworkResult? = winner

    fun hasMediationFill() = winner != null
}
