package com.fyber.fairbid

import adnetworks.StandInNetworkAdapter
import com.fyber.fairbid.PlacementRequestResult.ResultSource
import com.fyber.fairbid.SdkFixture.Companion.model
import com.fyber.fairbid.SdkFixture.Companion.placement
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.placements.Placement
import exchange.ExchangeServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FallbackTest {
    // No placement gets a bid, so every auction ends in no fill.
    private val server = ExchangeServer(emptyMap())
    /**
     * All three adapters share one pool; SlowNetwork answers only after 500 ms.
     */
    private val sdk = SdkFixture(server).apply {
        adapterPool.register(StandInNetworkAdapter("NetworkA", mapOf("no-fill" to false, "fill" to true)))
        adapterPool.register(StandInNetworkAdapter("SlowNetwork", mapOf("fill" to true, "no-fill" to false), latencyMillis = 500))
        // Fills placement-1 to placement-20, so any exchange fallback for these placement ids
        // fills.
        adapterPool.register(StandInNetworkAdapter(Network.FYBERMARKETPLACE.canonicalName, (1..20).associate { "placement-$it" to true }))
    }
    private val fill = listOf(model("NetworkA", "fill", 1.5))
    private val noFill = listOf(model("NetworkA", "no-fill", 1.5))

    @After
    fun tearDown() {
        // Pending work is cancelled first, so no task posts events to the server after it stops.
        sdk.executor.shutdownNow()
        server.close()
    }

    /**
     * Uses the given MediationRequest when there is one, else the fixture's default for the
     * placement.
     */
    private fun request(placement: Placement, mediationRequest: MediationRequest? = null) =
        sdk.request(mediationRequest?.let { sdk.placementRequest(placement, it) } ?: sdk.placementRequest(placement))

    /**
     * Ad unit settings that pick the fallback mode.
     */
    private fun mode(mode: FallbackMode) = mapOf<String, Any?>("fallback_mode_on_request" to mode)

    @Test
    fun exchangeFallbackWinsAfterAnAuctionNoFill() {
        // Lower bound for the time encoded in the winner's line item id.
        val startedAt = sdk.clock.currentTimeMillis
        val result = request(placement(1, noFill, server.auctionUrl))

        val source = result.resultSource() as ResultSource.ExchangeFallbackSource
        assertEquals(FallbackReason.NO_FILL, source.fallbackReason)
        val model = result.winner()!!.networkModel
        assertEquals("placement-1", model.instanceId)
        // The fallback winner's line item id reads "timed-<millis>", and that time must lie within
        // the request.
        val timestamp = model.lineItemId!!.removePrefix("timed-").toLong()
        assertTrue(timestamp in startedAt..sdk.clock.currentTimeMillis)
        assertEquals(ExchangeFallback.State.LOADED, result.exchangeFallback()!!.state())
        assertEquals("exchange", sdk.awaitEvent("fallback", 1).getJSONObject("custom").getString("fallback_name"))
    }

    @Test
    fun fallbackModesGiveTheirOrder() {
        // Default mode with a filling waterfall gives a waterfall source.
        assertTrue(request(placement(1, fill)).resultSource() is ResultSource.WaterfallFallbackSource)
        // In EXCHANGE mode the exchange fallback wins even though the waterfall model fills.
        assertTrue(request(placement(2, fill, adUnitSettings = mode(FallbackMode.EXCHANGE))).resultSource() is ResultSource.ExchangeFallbackSource)
        // In NONE mode there is no winner, even with a fill.
        assertNull(request(placement(3, fill, adUnitSettings = mode(FallbackMode.NONE))).winner())

        // Reuses placement 4's ad unit in EXCHANGE mode but as a banner, which gets no winner.
        val banner = Placement(4, "placement-4", Constants.AdType.BANNER, placement(4, noFill, adUnitSettings = mode(FallbackMode.EXCHANGE)).defaultAdUnit)
        assertNull(request(banner).winner())

        // A request flagged as fallback fill replacer gets no winner even with a filling
        // waterfall.
        val replacer = MediationRequest(Constants.AdType.INTERSTITIAL, 5, sdk.clock.currentTimeMillis, isFallbackFillReplacer = true)
        assertNull(request(placement(5, fill), replacer).winner())
    }

    @Test
    fun waterfallAfterAnExchangeStillLoadingAwaitsIt() {
        // A marketplace adapter that answers after 500 ms; the test expects this one to serve
        // placement-1, so the exchange is still loading when the waterfall fills.
        sdk.adapterPool.register(StandInNetworkAdapter(Network.FYBERMARKETPLACE.canonicalName, mapOf("placement-1" to true), latencyMillis = 500))
        val result = request(placement(1, fill, adUnitSettings = mode(FallbackMode.EXCHANGE)))

        assertTrue(result.resultSource() is ResultSource.WaterfallAwaitingExchange)
        assertEquals(ExchangeFallback.State.LOADING, result.exchangeFallback()!!.state())
    }

    @Test
    fun exhaustiveTriesTheExchangeFirstOnlyWhenItPaysAtLeastTheWaterfall() {
        // The exchange fallback, priced 0, is loaded while the slow waterfall runs.
        fun exhaustive(id: Int, waterfallPrice: Double): PlacementRequestResult {
            // SlowNetwork answers after 500 ms, so the exchange fallback requested right after the
            // request starts is loaded before the waterfall ends.
            val placement = placement(id, listOf(model("SlowNetwork", "fill", waterfallPrice)), adUnitSettings = mode(FallbackMode.EXHAUSTIVE))
            val placementRequest = sdk.placementRequest(placement)
            val future = sdk.placementsHandler.request(placementRequest, placement.adType, sdk.retriever)
            placementRequest.exchangeFallback.requestFill(placementRequest.mediationRequest) {}
            return future.get()
        }

        // With a waterfall price of 0.0, the exchange's price of 0 is at least as high, so the
        // exchange comes first.
        assertTrue(exhaustive(1, 0.0).resultSource() is ResultSource.ExchangeFallbackSource)
        // At 1.5 the waterfall pays more, so it serves.
        assertTrue(exhaustive(2, 1.5).resultSource() is ResultSource.WaterfallFallbackSource)
    }

    @Test
    fun placementFlagsTurnFallbacksOff() {
        // With mediation_fallback off, the filling waterfall is not used and the exchange fallback
        // serves.
        val noMediation = request(placement(1, fill, flags = mapOf("mediation_fallback" to false)))
        assertTrue(noMediation.resultSource() is ResultSource.ExchangeFallbackSource)

        // With exchange_fallback off and a waterfall that does not fill, nothing wins and the
        // fallback is never loaded.
        val noExchange = request(placement(2, noFill, flags = mapOf("exchange_fallback" to false)))
        assertNull(noExchange.winner())
        assertEquals(ExchangeFallback.State.NOT_LOADED, noExchange.exchangeFallback()!!.state())
        // This is the second no-fill event for placement 2, since the auction also ended in no
        // fill; it still names exchange as its fallback.
        assertEquals("exchange", sdk.awaitEvent("ad_request_no_fill", 2).getJSONObject("custom").getString("fallback_name"))
    }
}
