/*
 * Checks GoogleAdOverlayInterceptor together with MetadataStore under Robolectric. Ads shown
 * through AdActivity produce JSON metadata with the ad HTML, the instance URL and the SDK version,
 * and the store hands it to callbacks that are waiting or that ask later. The tests put the parcel
 * either in the intent extras or only on the activity's overlay. They ask through a small
 * future-based helper and wait at most one second for each answer.
 */
package com.fyber.fairbid

import android.content.Intent
import android.os.Bundle
import com.fyber.fairbid.adtransparency.common.MissingMetadataException
import com.fyber.fairbid.adtransparency.interceptors.MetadataReport
import com.fyber.fairbid.adtransparency.interceptors.MetadataStore
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.mediation.Network
import com.google.android.gms.ads.AdActivity
import com.google.android.gms.ads.AdOverlay
import com.google.android.gms.ads.internal.overlay.AdOverlayInfoParcel
import com.google.android.gms.ads.internal.util.VersionInfoParcel
import com.google.android.gms.ads.internal.webview.AdWebViewHolder
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AdOverlayMetadataInterceptorTest {
    private val application = RuntimeEnvironment.getApplication()
    /**
     * The lazy list holds the two instance ids that the launched ads use.
     */
    private val interceptor = GoogleAdOverlayInterceptor(lazy { listOf("instance-1", "instance-2") })
    /**
     * A var so a test can switch to a store with a shorter timeout. The 5000 ms default is longer
     * than every one-second wait, so the answers in those tests cannot be the timeout error.
     */
    private var store = store(5000)

    /**
     * Each store gets its own single-thread scheduler for its timeouts and has the shared
     * interceptor registered under that interceptor's network.
     */
    private fun store(timeoutMillis: Long) = MetadataStore(Executors.newSingleThreadScheduledExecutor(), timeoutMillis).apply { register(interceptor) }

    /**
     * The URL is built from the package name and the instance id. With the ad HTML and the version
     * afma-sdk-a-v1, it gives the three values the metadata assertions expect.
     */
    private fun parcel(instanceId: String, adFormat: String = "interstitial_mb") = AdOverlayInfoParcel(
        instanceId,
        "https://ads.example/${application.packageName}/$instanceId",
        AdWebViewHolder(adFormat, JSONObject().put("ad_html", "<html>$instanceId</html>")),
        VersionInfoParcel("afma-sdk-a-v1", 1, 2)
    )

    /** What the store answers for the instance: the metadata, or the error's message. */
    private fun ask(instanceId: String, adType: Constants.AdType = Constants.AdType.INTERSTITIAL): CompletableFuture<String> {
        // Completed from whichever callback the store calls. Errors get the prefix "error: " so
        // the tests can compare both outcomes as text.
        val answer = CompletableFuture<String>()
        store.getMetadataForInstance(Network.ADMOB.canonicalName, adType, instanceId, object : MetadataStore.MetadataCallback {
            override fun onSuccess(report: MetadataReport) { answer.complete(report.metadata) }
            override fun onError(error: MissingMetadataException) { answer.complete("error: ${error.message}") }
        })
        return answer
    }

    /**
     * The overlay is set on the activity before create, so it is already present when create runs
     * the lifecycle callbacks.
     */
    private fun launch(intent: Intent, overlay: AdOverlay? = null) =
        Robolectric.buildActivity(AdActivity::class.java, intent).apply { get().overlay = overlay }.create()

    @Test
    fun adActivityMetadataReachesAWaitingCallback() {
        // Registered on the application so the interceptor sees AdActivity being created.
        application.registerActivityLifecycleCallbacks(interceptor)
        // Asked before the ad is shown, so the answer has to come from the interceptor when the
        // activity starts.
        val answer = ask("instance-1")

        launch(Intent().putExtra(AdOverlayInfoParcel.EXTRA_KEY, parcel("instance-1")))

        // The metadata arrives as a JSON string whose three fields come from the parcel's holder,
        // URL and version.
        val metadata = JSONObject(answer.get(1, TimeUnit.SECONDS))
        assertEquals("<html>instance-1</html>", metadata.getString("ad_html"))
        assertEquals("https://ads.example/${application.packageName}/instance-1", metadata.getString("ad_instance_metadata"))
        assertEquals("afma-sdk-a-v1", metadata.getString("internal_version"))
    }

    @Test
    fun storeAnswersFromCacheOnArrivalOnEmptyArrivalAndOnTimeout() {
        // Stored before asking, so the store answers at once with "{}".
        interceptor.storeMetadataForInstance(Constants.AdType.REWARDED, "cached", "{}")
        assertEquals("{}", ask("cached", Constants.AdType.REWARDED).get(1, TimeUnit.SECONDS))

        // Asked first, then an empty string is stored; the waiting callback gets the shared
        // adNotInterceptedException message instead of empty metadata.
        val empty = ask("empty")
        interceptor.storeMetadataForInstance(Constants.AdType.INTERSTITIAL, "empty", "")
        assertEquals("error: ${MissingMetadataException.adNotInterceptedException.message}", empty.get(1, TimeUnit.SECONDS))

        // With a 300 ms timeout, storing banner metadata after asking does not reach the waiting
        // callback. What arrives is the timeout error naming the instance and 300 ms.
        store = store(300)
        val unsupported = ask("banner", Constants.AdType.BANNER)
        interceptor.storeMetadataForInstance(Constants.AdType.BANNER, "banner", "{}")
        assertEquals("error: No metadata for banner within 300 ms", unsupported.get(1, TimeUnit.SECONDS))
    }

    @Test
    fun parcelIsFoundBySuffixInNestedBundlesAndOnlyOfItsClass() {
        val parcel = parcel("instance-1")
        // The parcel sits two bundles deep, under keys that end in .AdOverlayInfo.
        val nested = Bundle().apply { putBundle("outer.AdOverlayInfo", Bundle().apply { putParcelable("inner.AdOverlayInfo", parcel) }) }

        assertSame(parcel, AdOverlayMetadataInterceptor.findOverlayInfoParcel(Bundle().apply { putParcelable("x.AdOverlayInfo", parcel) }))
        assertSame(parcel, AdOverlayMetadataInterceptor.findOverlayInfoParcel(nested))
        // A matching key that holds an Intent gives null, so only AdOverlayInfoParcel values
        // count.
        assertNull(AdOverlayMetadataInterceptor.findOverlayInfoParcel(Bundle().apply { putParcelable("x.AdOverlayInfo", Intent()) }))
    }

    @Test
    fun reflectionFindsTheParcelAfterAFailedBundleLookupAndReusesItsPaths() {
        application.registerActivityLifecycleCallbacks(interceptor)
        // The intent has no extras and the parcel is only on the activity's overlay, so the bundle
        // lookup fails first.
        launch(Intent(), AdOverlay(parcel("instance-1")))
        // A second ad goes through the same lookup. Its reward_mb format makes the metadata stored
        // as REWARDED, which is why the ask below uses that type.
        launch(Intent(), AdOverlay(parcel("instance-2", "reward_mb")))

        assertEquals("<html>instance-1</html>", JSONObject(ask("instance-1").get(1, TimeUnit.SECONDS)).getString("ad_html"))
        assertEquals("<html>instance-2</html>", JSONObject(ask("instance-2", Constants.AdType.REWARDED).get(1, TimeUnit.SECONDS)).getString("ad_html"))
    }

    @Test
    fun aParcelWithoutWebViewHolderLeavesTheHolderSearchForTheNextAd() {
        application.registerActivityLifecycleCallbacks(interceptor)
        // The holder is null, so this ad gives no HTML to match.
        val noHolder = AdOverlayInfoParcel("instance-1", "https://ads.example/${application.packageName}", null, VersionInfoParcel("afma-sdk-a-v1", 1, 2))
        launch(Intent().putExtra(AdOverlayInfoParcel.EXTRA_KEY, noHolder))
        launch(Intent().putExtra(AdOverlayInfoParcel.EXTRA_KEY, parcel("instance-2", "reward_mb")))

        // Only the second ad's metadata is checked; it arriving shows the missing holder on the
        // first ad did not stop the search for the next one.
        assertEquals("<html>instance-2</html>", JSONObject(ask("instance-2", Constants.AdType.REWARDED).get(1, TimeUnit.SECONDS)).getString("ad_html"))
    }

    @Test
    fun adTypeIsMappedFromTheMbSuffix() {
        // Only the two formats ending in _mb map to a known ad type; banner_mb and a format
        // without the suffix both give UNKNOWN.
        val formats = mapOf(
            "interstitial_mb" to Constants.AdType.INTERSTITIAL, "reward_mb" to Constants.AdType.REWARDED,
            "banner_mb" to Constants.AdType.UNKNOWN, "banner" to Constants.AdType.UNKNOWN
        )
        for ((format, adType) in formats) {
            val holder = AdWebViewHolder(format, JSONObject())
            // The format is the assertion message, so a failure names the case.
            assertEquals(format, adType, GoogleAdOverlayInterceptor(lazy { emptyList() }).extractAdType(holder))
        }
    }
}
