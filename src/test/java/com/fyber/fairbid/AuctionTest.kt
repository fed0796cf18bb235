/*
 * Runs whole placement requests against a local exchange server and checks which source wins and
 * which fallback reason is reported. Each test builds an SDK fixture with registered adapters and
 * requests a placement whose id selects the exchange's bid. It then compares the auction response
 * type, the result source, the winner and its pricing.
 */
package com.fyber.fairbid

import adnetworks.StandInNetworkAdapter
import adnetworks.StandInProgrammaticAdapter
import com.fyber.fairbid.PlacementRequestResult.ResultSource
import com.fyber.fairbid.SdkFixture.Companion.model
import com.fyber.fairbid.SdkFixture.Companion.placement
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.mediation.config.Configuration
import com.fyber.fairbid.mediation.display.NetworkModel
import exchange.ExchangeServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class AuctionTest {
    // The exchange bids per placement id: 1 outbids the waterfall, 2 does not, 3 bids nothing, 4 bids 0.
    private val server = ExchangeServer(mapOf(1 to 5.0, 2 to 1.0, 4 to 0.0))
    /**
     * The third argument, 2.0, lies between the bids 5.0 and 1.0 that the comment above says do
     * and do not outbid the waterfall. The two lists differ only in the instance id.
     */
    private val waterfallFill = listOf(model("NetworkA", "fill", 2.0))
    private val waterfallNoFill = listOf(model("NetworkA", "no-fill", 2.0))

    private fun sdk(sdkSettings: Map<String, Any?> = emptyMap()) = SdkFixture(server, sdkSettings).apply {
        // Instance "fill" maps to true and "no-fill" to false, the outcome each waterfall list
        // relies on.
        adapterPool.register(StandInNetworkAdapter("NetworkA", mapOf("no-fill" to false, "fill" to true)))
        // Instance p1 maps to true and to 4.0, the price the programmatic test expects as the
        // winner's pricing value.
        adapterPool.register(StandInProgrammaticAdapter("Programmatic", mapOf("p1" to true), mapOf("p1" to 4.0)))
        // The marketplace entries placement-1 to placement-5 all map to true.
        adapterPool.register(StandInNetworkAdapter(Network.FYBERMARKETPLACE.canonicalName, (1..5).associate { "placement-$it" to true }))
    }

    @After
    fun tearDown() = server.close()

    @Test
    fun exchangeOutbidsTheWaterfall() {
        // Placement 1: the exchange bid of 5.0 beats the waterfall's 2.0, so the marketplace wins
        // at 5.0.
        val result = sdk().run { request(placementRequest(placement(1, waterfallFill, server.auctionUrl))) }

        assertTrue(result.auctionResponse() is ExchangeResponse)
        assertSame(ResultSource.AuctionWinner, result.resultSource())
        assertEquals(Network.FYBERMARKETPLACE.canonicalName, result.winner()?.networkModel?.name)
        assertEquals(5.0, result.winner()!!.pricingValue, 0.0)
    }

    @Test
    fun tmnFillTakesTheWaterfallWinnerOrFallsBack() {
        val sdk = sdk()
        // Placement 2: the exchange bids 1.0, below the waterfall's 2.0, so the filled waterfall
        // instance wins as MediationWinner.
        val withFill = sdk.request(sdk.placementRequest(placement(2, waterfallFill, server.auctionUrl)))
        assertTrue(withFill.auctionResponse() is TmnFillResponse)
        assertSame(ResultSource.MediationWinner, withFill.resultSource())
        assertEquals("fill", withFill.winner()?.networkModel?.instanceId)

        // Placement 4: the exchange bids 0.0 and the waterfall does not fill, so the result falls
        // back with NO_TMN_FILL.
        val withoutFill = sdk.request(sdk.placementRequest(placement(4, waterfallNoFill, server.auctionUrl)))
        assertTrue(withoutFill.auctionResponse() is TmnFillResponse)
        assertEquals(FallbackReason.NO_TMN_FILL, withoutFill.resultSource()?.fallbackReason)
    }

    @Test
    fun programmaticTokenWinsThroughItsAdapter() {
        // The model lists 0.0, yet the winner's pricing value checked below is the adapter's 4.0,
        // above the exchange's 1.0 for placement 2.
        val models = waterfallNoFill + model("Programmatic", "p1", 0.0, NetworkModel.PROGRAMMATIC)
        val result = sdk().run { request(placementRequest(placement(2, models, server.auctionUrl))) }

        assertTrue(result.auctionResponse() is ProgrammaticResponse)
        assertSame(ResultSource.AuctionWinner, result.resultSource())
        assertEquals("p1", result.winner()?.networkModel?.instanceId)
        assertEquals(4.0, result.winner()!!.pricingValue, 0.0)
    }

    @Test
    fun auctionFailuresLeadToTheFallbacks() {
        // The settings section "interstitial", the name AuctionSettings.forAdType reads for
        // INTERSTITIAL, turns on disable_marketplace. The waterfall fill still wins, and the
        // auction_failure_marketplace_disabled event is awaited.
        val disabled = sdk(mapOf("interstitial" to Configuration(mapOf("disable_marketplace" to true))))
        val dropped = disabled.request(disabled.placementRequest(placement(1, waterfallFill, server.auctionUrl)))
        assertEquals(FallbackReason.MARKETPLACE_DISABLED, dropped.resultSource()?.fallbackReason)
        assertEquals("fill", dropped.winner()?.networkModel?.instanceId)
        disabled.awaitEvent("auction_failure_marketplace_disabled", 1)

        val sdk = sdk()
        // Placement 3 has no exchange bid, which gives NoFillResponse and the NO_FILL reason.
        val noBid = sdk.request(sdk.placementRequest(placement(3, waterfallFill, server.auctionUrl)))
        assertTrue(noBid.auctionResponse() is NoFillResponse)
        assertEquals(FallbackReason.NO_FILL, noBid.resultSource()?.fallbackReason)

        // Binding to port 0 and closing the socket at once leaves a port with nothing listening on
        // it.
        val closedPort = ServerSocket(0).use { it.localPort }
        // One URL refuses the connection, and the other replaces "auction" with "missing" in the
        // server's URL. Both end with no auction response, the GENERIC reason and the waterfall
        // fill as winner.
        val urls = listOf("http://127.0.0.1:$closedPort/auction", server.auctionUrl.replace("auction", "missing"))
        urls.forEachIndexed { index, url ->
            val failed = sdk.request(sdk.placementRequest(placement(5 + index, waterfallFill, url)))
            assertNull(failed.auctionResponse())
            assertEquals(FallbackReason.GENERIC, failed.resultSource()?.fallbackReason)
            assertEquals("fill", failed.winner()?.networkModel?.instanceId)
        }
    }
}
