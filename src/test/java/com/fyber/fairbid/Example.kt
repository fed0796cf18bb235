package com.fyber.fairbid

import adnetworks.StandInNetworkAdapter
import adnetworks.StandInNonTraditionalAdapter
import adnetworks.StandInProgrammaticAdapter
import android.content.Intent
import com.fyber.fairbid.SdkFixture.Companion.model
import com.fyber.fairbid.SdkFixture.Companion.placement
import com.fyber.fairbid.adtransparency.common.MissingMetadataException
import com.fyber.fairbid.adtransparency.interceptors.MetadataReport
import com.fyber.fairbid.adtransparency.interceptors.MetadataStore
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.mediation.display.NetworkModel
import com.google.android.gms.ads.AdActivity
import com.google.android.gms.ads.internal.overlay.AdOverlayInfoParcel
import com.google.android.gms.ads.internal.util.VersionInfoParcel
import com.google.android.gms.ads.internal.webview.AdWebViewHolder
import exchange.ExchangeServer
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The library's start: runs each job once on its own input and prints what came back. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        // The exchange bids 5.0 for placement 2 only, so placement 3's auction gets no exchange
        // bid; use closes the server when the block ends.
        ExchangeServer(mapOf(2 to 5.0)).use { server ->
            val sdk = SdkFixture(server)
            sdk.adapterPool.register(StandInNetworkAdapter("NetworkA", mapOf("a1" to false, "a2" to true)))
            sdk.adapterPool.register(StandInProgrammaticAdapter("ProgrammaticNet", mapOf("p1" to true), mapOf("p1" to 0.5)))
            // PredictedNet reports 1.0 as both predicted CPM and pricing value for n1.
            sdk.adapterPool.register(StandInNonTraditionalAdapter("PredictedNet", mapOf("n1" to true), mapOf("n1" to 1.0)))
            // Serves the exchange fallback, which fetches the instance named after the placement
            // ("placement-2", "placement-3"), as FallbackTest's winner check shows.
            sdk.adapterPool.register(StandInNetworkAdapter(Network.FYBERMARKETPLACE.canonicalName, mapOf("placement-2" to true, "placement-3" to true)))
            // a1 is priced 3.0 but never fills, a2 fills at 2.0, p1 is programmatic and n1 uses
            // integration type 4, the type PlacementRequestTest gives its non-traditional models.
            val models = listOf(
                model("NetworkA", "a1", 3.0), model("NetworkA", "a2", 2.0),
                model("ProgrammaticNet", "p1", 0.0, NetworkModel.PROGRAMMATIC), model("PredictedNet", "n1", 1.0, 4)
            )

            val waterfallPlacement = placement(1, models)
            val waterfallRequest = sdk.placementRequest(waterfallPlacement)
            print("Waterfall fill", sdk.request(waterfallRequest))
            // Blocks up to 5 s until the events server holds placement 1's first ad_request_fill
            // event.
            println("  event: ${sdk.awaitEvent("ad_request_fill", 1).getJSONObject("custom")}")

            // Placement 1 is an interstitial, so asking for a banner gives a mismatched ad type.
            print("Ad type that does not match", sdk.request(sdk.placementRequest(waterfallPlacement), Constants.AdType.BANNER))

            // Same placement again right after its fill; the fill_cooldown event awaited below is
            // what this repeat produces.
            print("Repeat inside the fill cooldown", sdk.request(sdk.placementRequest(waterfallPlacement)))
            println("  event: ${sdk.awaitEvent("fill_cooldown", 1).getJSONObject("custom")}")

            print("Auction at the exchange", sdk.request(sdk.placementRequest(placement(2, models.drop(2), server.auctionUrl))))

            val noFill = listOf(model("NetworkA", "a1", 3.0))
            // a1 never fills, and the exchange has no bid for placement 3 and gets no programmatic
            // token, so its auction answers no_fill and the exchange fallback for "placement-3" is
            // left.
            print("Exchange fallback", sdk.request(sdk.placementRequest(placement(3, noFill, server.auctionUrl))))
            // Stops the fixture's pool threads before use closes the server.
            sdk.executor.shutdown()
        }

        val application = RuntimeEnvironment.getApplication()
        // The instance id list is given lazily and matches the parcel's ad unit id below.
        val interceptor = GoogleAdOverlayInterceptor(lazy { listOf("admob-instance-1") })
        // Registered before the activity is built, so its lifecycle callbacks see the AdActivity
        // created below.
        application.registerActivityLifecycleCallbacks(interceptor)
        // The ad's HTML sits in the web view holder's JSON under "ad_html"; the format is
        // "reward_mb".
        val parcel = AdOverlayInfoParcel(
            "admob-instance-1",
            "https://ads.example/${application.packageName}/creative-7",
            AdWebViewHolder("reward_mb", JSONObject().put("ad_html", "<html>rewarded ad</html>")),
            VersionInfoParcel("afma-sdk-a-v2401", 240, 1)
        )
        // With no overlay preset, the stub AdActivity's onCreate wraps the intent's parcel in an
        // AdOverlay.
        Robolectric.buildActivity(AdActivity::class.java, Intent().putExtra(AdOverlayInfoParcel.EXTRA_KEY, parcel)).create()
        val metadataStore = MetadataStore(java.util.concurrent.Executors.newSingleThreadScheduledExecutor(), 1000)
        metadataStore.register(interceptor)
        // Asks for rewarded metadata of the same instance id the interceptor watched; the callback
        // prints either the report or the error.
        metadataStore.getMetadataForInstance(Network.ADMOB.canonicalName, Constants.AdType.REWARDED, "admob-instance-1",
            object : MetadataStore.MetadataCallback {
                override fun onSuccess(report: MetadataReport) = println("Metadata of an AdActivity:\n  ${report.metadata}")
                override fun onError(error: MissingMetadataException) = println("Metadata of an AdActivity: error ${error.message}")
            })
    }

    /**
     * Prints the winner's network and instance id, or "none", then the result source's name and
     * the class name of the auction response, if any.
     */
    private fun print(job: String, result: PlacementRequestResult) {
        val winner = result.winner()?.networkModel
        println("$job:\n  winner: ${winner?.let { "${it.name} ${it.instanceId}" } ?: "none"}; source: " +
                "${result.resultSource()?.name}; auction: ${result.auctionResponse()?.javaClass?.simpleName}")
    }
}
