/*
 * Describes one configured network instance with its pricing, floor and retry values;
 * integrationType takes one of the companion's constants.
 */
package com.fyber.fairbid.mediation.display

import com.fyber.fairbid.internal.Constants

/** One network instance of an ad unit, as configured for a placement. */
class NetworkModel(
    val name: String,
    val id: Int,
    val adType: Constants.AdType,
    val integrationType: Int,
    val placementId: Int,
    val instanceId: String,
    val trackingUrls: List<String>,
    val extras: Map<String, Any?>,
    val pricingValue: Double,
    val lineItemId: String?,
    val floorPrice: Double,
    val cpm: Double,
    val demandId: Int,
    val retries: Int
) {
    /**
     * True only for integrationType 2; TRADITIONAL 0 and EXCHANGE 3 are not programmatic.
     */
    fun isProgrammatic() = integrationType == PROGRAMMATIC

    companion object {
        const val TRADITIONAL = 0
        const val PROGRAMMATIC = 2
        const val EXCHANGE = 3
    }
}
