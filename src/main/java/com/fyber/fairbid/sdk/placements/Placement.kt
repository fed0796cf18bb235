/*
 * Describes a placement and reads its capping and fallback flags from a Configuration, with
 * defaults.
 */
package com.fyber.fairbid.sdk.placements

import com.fyber.fairbid.AdUnit
import com.fyber.fairbid.ImpressionsStore
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.mediation.config.Configuration

/**
 * A placement and its flags: "impression_cap" impressions (0: no cap) within "impression_cap_period"
 * seconds, and "exchange_fallback" / "mediation_fallback".
 */
class Placement(
    val id: Int,
    val name: String,
    val adType: Constants.AdType,
    val defaultAdUnit: AdUnit,
    val flags: Configuration = Configuration()
) {
    fun isCapped(impressionsStore: ImpressionsStore): Boolean {
        val cap = flags.get("impression_cap", 0)
        // Example: impression_cap 3 with no period set counts impressions over 86400 s and is
        // capped once impressionsStore reports 3 or more. A cap of 0 never calls the store.
        return cap > 0 && impressionsStore.placementImpressions(id, flags.get("impression_cap_period", 86400)) >= cap
    }

    /**
     * Both fallbacks are allowed unless the flag is present and false.
     */
    fun canFallbackToExchange() = flags.get("exchange_fallback", true)

    fun canFallbackToMediation() = flags.get("mediation_fallback", true)

    companion object {
        @JvmField
        val DUMMY_PLACEMENT = Placement(-1, "", Constants.AdType.UNKNOWN, AdUnit.DUMMY_AD_UNIT)
    }
}
