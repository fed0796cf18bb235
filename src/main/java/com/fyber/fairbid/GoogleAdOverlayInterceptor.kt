package com.fyber.fairbid

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.mediation.Network
import com.google.android.gms.ads.AdActivity

/** The network and ad type pairs that have ad-transparency support. */
internal object MetadataRegistry {
    /**
     * Only AdMob interstitial and rewarded ads are listed.
     */
    val metadata = SupportedFormats(
        mapOf(Network.ADMOB.canonicalName to setOf(Constants.AdType.INTERSTITIAL, Constants.AdType.REWARDED))
    )

    class SupportedFormats(private val formatsByNetwork: Map<String, Set<Constants.AdType>>) {
        // A network that isn't listed gives false rather than null.
        fun forNetworkAndFormat(network: String, adType: Constants.AdType) = formatsByNetwork[network]?.contains(adType) == true
    }
}

/**
 * Reads the metadata of each Google Mobile Ads full-screen ad as its AdActivity is created; the app
 * registers it on its Application with the instance ids it knows.
 */
internal class GoogleAdOverlayInterceptor(private val validInstanceIds: Lazy<List<String>>) :
    AdOverlayMetadataInterceptor("GoogleAdOverlayInterceptor", Network.ADMOB.canonicalName),
    Application.ActivityLifecycleCallbacks {

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // Every other activity of the app is ignored.
        if (activity !is AdActivity) return
        val (instanceId, metadata) = extractMetadata(activity, validInstanceIds)
        // If any step finds nothing, the ad type is UNKNOWN.
        val adType = getOverlayInfoParcel(activity)?.let { getWebViewHolder(it) }?.let { extractAdType(it) }
            ?: Constants.AdType.UNKNOWN
        // Metadata is stored only when an instance id was found.
        instanceId?.let { storeMetadataForInstance(adType, it, metadata) }
    }

    /**
     * The other lifecycle callbacks need no work.
     */
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
