package com.fyber.fairbid

import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.mediation.config.Configuration
import com.fyber.fairbid.mediation.display.NetworkModel
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

fun interface Action<T, R> {
    fun apply(t: T): R?
}

/**
 * An ad unit of a placement: its network models, its settings ("tta", "fill_cooldown_time",
 * "auction_request_timeout", "fallback_mode_on_request") and the auction's marketplace URL.
 */
class AdUnit(
    val id: Int,
    val auid: String,
    val networkModels: List<NetworkModel>,
    val config: Configuration,
    val marketplaceUrl: String,
    val fetchRestrictions: List<FetchRestriction> = emptyList()
) {
    /** No fetch while the ad unit had maxImpressions impressions within the last periodSeconds. */
    class FetchRestriction(private val maxImpressions: Int, private val periodSeconds: Int) {
        /**
         * Counts impressions newer than periodSeconds ago; e.g. maxImpressions 3 and periodSeconds
         * 60 block the fetch once three impressions fell in the last minute.
         */
        fun isRestricted(adUnitId: Int, impressionsStore: ImpressionsStore) =
            impressionsStore.adUnitImpressions(adUnitId, periodSeconds) >= maxImpressions
    }

    companion object {
        @JvmField
        val DUMMY_AD_UNIT = AdUnit(-1, "", emptyList(), Configuration(), "")
    }
}

class AdUnitInfo(val adUnitId: Int)

/** The impressions shown, by placement and ad unit, with their time. */
class ImpressionsStore(private val clockHelper: Utils.ClockHelper) {
    private class Impression(val placementId: Int, val adUnitId: Int, val timestamp: Long)

    /**
     * Adds and counts can run on different threads without a lock; each add copies the list, while
     * a count iterates over a snapshot.
     */
    private val impressions = CopyOnWriteArrayList<Impression>()

    fun recordImpression(placementId: Int, adUnitId: Int) {
        impressions.add(Impression(placementId, adUnitId, clockHelper.currentTimeMillis))
    }

    fun placementImpressions(placementId: Int, periodSeconds: Int) = count(periodSeconds) { it.placementId == placementId }

    fun adUnitImpressions(adUnitId: Int, periodSeconds: Int) = count(periodSeconds) { it.adUnitId == adUnitId }

    private fun count(periodSeconds: Int, matches: (Impression) -> Boolean): Int {
        // The 1000L makes the product a Long, so a large periodSeconds doesn't overflow Int. E.g.
        // now 100000 and period 60 give since 40000, and an impression stamped exactly 40000 is
        // not counted.
        val since = clockHelper.currentTimeMillis - periodSeconds * 1000L
        return impressions.count { it.timestamp > since && matches(it) }
    }
}

/** When each placement's last full-screen ad closed; -123 stands for "just now". */
class FullscreenCloseTracker {
    /**
     * Being a ConcurrentHashMap, it rejects null keys and null values.
     */
    val closeTimestamps: MutableMap<Int, Long> = ConcurrentHashMap()
}

class IdUtils

class PrivacyHandler

/** The services that the SDK's parts share. */
class ServiceContext(
    val timeSource: Utils.ClockHelper = Utils.ClockHelper(),
    private val advertisingInfo: AdvertisingInfo = AdvertisingInfo(false)
) {
    class AdvertisingInfo(val isAdvertisingIdDisabled: Boolean)

    fun advertisingInfo() = advertisingInfo
}
