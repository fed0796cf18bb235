package com.fyber.fairbid

import adnetworks.StandInNetworkAdapter
import adnetworks.StandInNonTraditionalAdapter
import com.fyber.fairbid.SdkFixture.Companion.model
import com.fyber.fairbid.SdkFixture.Companion.placement
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.mediation.config.Configuration
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.placements.Placement
import exchange.ExchangeServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlacementRequestTest {
    private val server = ExchangeServer(emptyMap())
    private val sdk = SdkFixture(server).apply {
        // Any instance id not listed, such as "silent", is never answered and can only time out.
        adapterPool.register(StandInNetworkAdapter("NetworkA", mapOf("no-fill" to false, "fill" to true, "fill-2" to true)))
        // nt-no-fill is predicted at 2.5 but does not fill, nt-fill at 1.8 fills, and nt-silent
        // has no prediction and no answer.
        adapterPool.register(StandInNonTraditionalAdapter("Predicted", mapOf("nt-no-fill" to false, "nt-fill" to true), mapOf("nt-no-fill" to 2.5, "nt-fill" to 1.8)))
    }

    @After
    fun tearDown() {
        sdk.executor.shutdownNow()
        server.close()
    }

    @Test
    fun waterfallFillIsReportedAsAFillEvent() {
        // The 3.0 model gives no fill, so the waterfall moves on to the 2.0 model, which fills.
        val result = sdk.request(sdk.placementRequest(placement(1, listOf(model("NetworkA", "no-fill", 3.0), model("NetworkA", "fill", 2.0)))))

        assertEquals("fill", result.winner()?.networkModel?.instanceId)
        assertTrue(result.resultSource() is PlacementRequestResult.ResultSource.WaterfallFallbackSource)
        val custom = sdk.awaitEvent("ad_request_fill", 1).getJSONObject("custom")
        assertEquals("waterfall", custom.getString("fallback_name"))
        // The event's ecpm is the winning model's price, 2.0.
        assertEquals(2.0, custom.getDouble("ecpm"), 0.0)
    }

    @Test
    fun earlyChecksEndWithoutWinnerAndWithoutStarting() {
        val fill = listOf(model("NetworkA", "fill", 2.0))
        // One impression recorded with placement id 2 and id 50, the restricted ad unit's id; the
        // impression cap case for placement 2 (cap 1) and the fetch restriction (1, 60) case rely
        // on it.
        sdk.impressionsStore.recordImpression(2, 50)
        val restricted = AdUnit(50, "auid-50", fill, Configuration(), "", listOf(AdUnit.FetchRestriction(1, 60)))
        // Five early stops: the dummy placement, an impression cap, an interstitial asked for as
        // rewarded, a dummy ad unit and a fetch restriction.
        val cases = listOf(
            Placement.DUMMY_PLACEMENT to Constants.AdType.UNKNOWN,
            placement(2, fill, flags = mapOf("impression_cap" to 1)) to Constants.AdType.INTERSTITIAL,
            placement(3, fill) to Constants.AdType.REWARDED,
            Placement(4, "no ad unit", Constants.AdType.INTERSTITIAL, AdUnit.DUMMY_AD_UNIT) to Constants.AdType.INTERSTITIAL,
            Placement(5, "restricted", Constants.AdType.INTERSTITIAL, restricted) to Constants.AdType.INTERSTITIAL
        )
        for ((placement, adType) in cases) {
            var started = false
            // The action sets started if the handler runs it; each case must end before that.
            val result = sdk.placementsHandler.request(sdk.placementRequest(placement), adType, sdk.retriever, Action { started = true; null }).get()

            // The placement name labels the failing case.
            assertFalse(placement.name, started || result.hasFill())
            assertNull(result.waterfallAuditResult())
            // Each early stop still posts a no-fill event for its placement.
            sdk.awaitEvent("ad_request_no_fill", placement.id)
        }
    }

    @Test
    fun waterfallGoesInOrderUntilTheFirstFill() {
        val result = sdk.request(sdk.placementRequest(placement(1, listOf(
            model("NetworkA", "no-fill", 3.0), model("NetworkA", "fill", 2.0), model("NetworkA", "fill-2", 1.0)
        ))))

        // The first model fails with NO_FILL, the second fills (no failure) and the third is never
        // requested, since the waterfall stops at the first fill.
        val fetches = result.waterfallAuditResult()!!.instanceFetches!!.map { it.fetchResult.fetchFailure?.errorType }
        assertEquals(listOf(RequestFailure.NO_FILL, null, RequestFailure.NOT_YET_REQUESTED), fetches)
    }

    @Test
    fun waterfallEndsOnTtaWithoutModelsAndOnFastFirstRequest() {
        // "silent" is never answered, and with tta set to 1 its fetch ends as TIMEOUT.
        val silent = sdk.request(sdk.placementRequest(placement(1, listOf(model("NetworkA", "silent", 3.0)), adUnitSettings = mapOf("tta" to 1))))
        assertNull(silent.winner())
        assertEquals(RequestFailure.TIMEOUT, silent.waterfallAuditResult()!!.instanceFetches!!.single().fetchResult.fetchFailure?.errorType)

        // An empty model list ends without a winner.
        assertNull(sdk.request(sdk.placementRequest(placement(2, emptyList()))).winner())

        val fastPlacement = placement(3, listOf(model("NetworkA", "fill", 2.0)))
        // With isFastFirstRequest, the only model is left as NOT_YET_REQUESTED and nothing wins.
        val fastFirst = MediationRequest(Constants.AdType.INTERSTITIAL, 3, sdk.clock.currentTimeMillis, isFastFirstRequest = true)
        val fast = sdk.request(sdk.placementRequest(fastPlacement, fastFirst))
        assertNull(fast.winner())
        assertEquals(RequestFailure.NOT_YET_REQUESTED, fast.waterfallAuditResult()!!.instanceFetches!!.single().fetchResult.fetchFailure?.errorType)
    }

    @Test
    fun programmaticModelWithoutProgrammaticAdapterIsNeverRequested() {
        // NetworkA is not a programmatic adapter, so its PROGRAMMATIC model leaves no network
        // result at all.
        val result = sdk.request(sdk.placementRequest(placement(1, listOf(model("NetworkA", "fill", 2.0, NetworkModel.PROGRAMMATIC)))))

        assertNull(result.winner())
        assertTrue(result.waterfallAuditResult()!!.networkResults.isEmpty())
    }

    @Test
    fun auditMergesNonTraditionalResultsByPriceAndTimesOutUnfinishedOnes() {
        // The non-traditional models are priced 0.0 and take their prices from the adapter's
        // predictions.
        val result = sdk.request(sdk.placementRequest(placement(1, listOf(
            model("NetworkA", "fill", 0.9), model("Predicted", "nt-no-fill", 0.0, 4),
            model("Predicted", "nt-fill", 0.0, 4), model("Predicted", "nt-silent", 0.0, 4)
        ))))

        val audit = result.waterfallAuditResult()!!
        // Results are sorted by price: 2.5 for nt-no-fill, 1.8 for nt-fill, 0.9 for the
        // traditional fill, and 0.0 is left for nt-silent.
        assertEquals(listOf(2.5, 1.8, 0.9, 0.0), audit.networkResults.map { it.pricingValue })
        // The 2.5 instance did not fill, so the 1.8 fill beats the 0.9 one.
        assertEquals("nt-fill", audit.winner?.networkModel?.instanceId)
        // The unanswered nt-silent instance is reported by a fetch timeout event.
        assertEquals("nt-silent", sdk.awaitEvent("instance_fetch_timeout", 1).getJSONObject("instance").getString("instance_id"))
    }

    @Test
    fun cooldownReusesTheFillUntilItExpires() {
        // A 60 s fill cooldown.
        val placement = placement(1, listOf(model("NetworkA", "fill", 2.0)), adUnitSettings = mapOf("fill_cooldown_time" to 60))
        val first = sdk.placementsHandler.request(sdk.placementRequest(placement), placement.adType, sdk.retriever)
        first.get()
        sdk.awaitEvent("ad_request_fill", 1)

        // Within the cooldown the handler returns the very same future.
        assertSame(first, sdk.placementsHandler.request(sdk.placementRequest(placement), placement.adType, sdk.retriever))
        assertEquals(60, sdk.awaitEvent("fill_cooldown", 1).getJSONObject("custom").getInt("fill_cooldown_time"))

        // Records a close of placement 1's ad at the current fixture time.
        sdk.closeTracker.closeTimestamps[1] = sdk.clock.currentTimeMillis
        // Moves the fixture clock 61 s ahead, past the 60 s cooldown.
        sdk.offsetMillis = 61_000
        val third = sdk.placementsHandler.request(sdk.placementRequest(placement), placement.adType, sdk.retriever)
        assertNotSame(first, third)
        assertTrue(third.get().hasFill())
        // Waits for placement 1's second fill event and checks that time_since_ad_closed is null
        // there.
        assertTrue(sdk.awaitEvent("ad_request_fill", 1, 2).getJSONObject("custom").isNull("time_since_ad_closed"))
    }
}
