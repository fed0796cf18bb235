/*
 * Describes the outcome of a placement request: the winner, where it came from and its timings.
 * PlacementRequestOutcome holds the values given at construction and answers each getter of
 * PlacementRequestResult from them. ResultSource tells a normal winner from a fallback one.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.mediation.NetworkResult
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.placements.Placement
import com.fyber.fairbid.sdk.placements.WaterfallAuditResult

enum class FallbackMode { NONE, WATERFALL, EXCHANGE, EXHAUSTIVE, WATERFALL_AFTER_EXCHANGE }

/**
 * The value string is what analytics sends as "fallback_reason", and AuctionError maps each kind
 * of error to one of these.
 */
enum class FallbackReason(val value: String) {
    AUCTION("auction"),
    MEDIATION_FAILURE("mediation_failure"),
    NETWORK_FAILURE("network_failure"),
    NO_TMN_FILL("no_tmn_fill"),
    MARKETPLACE_DISABLED("marketplace_disabled"),
    NO_FILL("no_fill"),
    GENERIC("generic")
}

enum class NetworkBucket { TRADITIONAL, PROGRAMMATIC, UNSUPPORTED_PROGRAMMATIC, NON_TRADITIONAL }

interface PlacementRequestResult {
    val placementId: Int

    fun hasFill(): Boolean
    fun isCooldownValid(now: Long): Boolean
    fun startedAt(): Long
    fun endedAt(): Long
    fun adType(): Constants.AdType
    fun placement(): Placement
    fun adUnit(): AdUnit
    fun mediationRequest(): MediationRequest
    fun winner(): NetworkResult?
    fun winnerDetails(): NetworkModel?
    fun resultSource(): ResultSource?
    fun fallbackSource(): ResultSource?
    fun waterfallAuditResult(): WaterfallAuditResult?
    fun auctionResponse(): AuctionResponse?
    fun exchangeFallback(): ExchangeFallback?

    /** Where the winner came from. */
    sealed class ResultSource(
        val name: String,
        val isFallback: Boolean,
        val fallbackName: String?,
        val fallbackReason: FallbackReason?
    ) {
        object MediationWinner : ResultSource("mediation_winner", false, null, null)
        object AuctionWinner : ResultSource("auction_winner", false, null, null)
        // The three fallback sources set isFallback and a fallbackName; only
        // WaterfallAwaitingExchange has no reason.
        class ExchangeFallbackSource(reason: FallbackReason) : ResultSource("exchange_fallback", true, "exchange", reason)
        class WaterfallFallbackSource(reason: FallbackReason) : ResultSource("waterfall_fallback", true, "waterfall", reason)
        class WaterfallAwaitingExchange : ResultSource("waterfall_awaiting_exchange", true, "waterfall", null)

        /** Told of the result of a fallback fetch, a fill or not. */
        interface FillListener {
            /**
             * FallbackRouter calls this with each non-null fetch result, whether a fill or a
             * failure, so implementations must check fetchResult.isSuccess.
             */
            fun onFill(networkResult: NetworkResult)
        }
    }
}

/**
 * Holds a finished request's values. isCooldownValid compares now with endedAt against
 * "fill_cooldown_time", which defaults to 120 seconds, so with endedAt at 1000 a fill stays valid
 * while now is below 121000.
 */
class PlacementRequestOutcome(
    private val placement: Placement,
    private val adUnit: AdUnit,
    private val mediationRequest: MediationRequest,
    private val startedAt: Long,
    private val endedAt: Long,
    private val waterfallAuditResult: WaterfallAuditResult? = null,
    private val auctionResponse: AuctionResponse? = null,
    private val exchangeFallback: ExchangeFallback? = null,
    private val winner: NetworkResult? = null,
    private val resultSource: PlacementRequestResult.ResultSource? = null,
    private val fallbackSource: PlacementRequestResult.ResultSource? = null
) : PlacementRequestResult {
    /**
     * Read once from the placement at construction.
     */
    override val placementId = placement.id

    /**
     * False when there is no winner or when the winner's fetch did not succeed.
     */
    override fun hasFill() = winner?.fetchResult?.isSuccess == true

    // A fill is reused for "fill_cooldown_time" seconds after the request ended.
    override fun isCooldownValid(now: Long) = now - endedAt < adUnit.config.get("fill_cooldown_time", 120) * 1000L

    override fun startedAt() = startedAt
    override fun endedAt() = endedAt
    override fun adType() = placement.adType
    override fun placement() = placement
    override fun adUnit() = adUnit
    override fun mediationRequest() = mediationRequest
    override fun winner() = winner
    /**
     * The winner's model, or null when there is no winner.
     */
    override fun winnerDetails() = winner?.networkModel
    override fun resultSource() = resultSource
    override fun fallbackSource() = fallbackSource
    override fun waterfallAuditResult() = waterfallAuditResult
    override fun auctionResponse() = auctionResponse
    override fun exchangeFallback() = exchangeFallback
}
