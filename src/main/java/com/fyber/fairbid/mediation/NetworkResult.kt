/*
 * Holds one model's fetch outcome with its adapter, request id, pricing value, cpm, extra instance
 * data and demand source. It can only be built through Builder, because the constructor is
 * private.
 */
package com.fyber.fairbid.mediation

import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.mediation.adapter.NetworkAdapter
import com.fyber.fairbid.mediation.display.NetworkModel

/** A network model's fetch result, with the price it was ranked by. */
class NetworkResult private constructor(
    val fetchResult: FetchResult,
    val networkModel: NetworkModel,
    val networkAdapter: NetworkAdapter?,
    val requestId: Int,
    val pricingValue: Double,
    val cpm: Double,
    val extraInstanceData: Map<String, Any?>,
    val demandSource: String?
) {
    /**
     * The adapter may be null, as when AdapterPool finds no adapter for the model's network.
     */
    class Builder(
        private val fetchResult: FetchResult,
        private val networkModel: NetworkModel,
        private val networkAdapter: NetworkAdapter?,
        private val requestId: Int
    ) {
        /**
         * Both start from the model's pricingValue, not its cpm field, until a setter replaces
         * them. Example: a model with pricingValue 2.0 and cpm 1.5 builds with pricingValue 2.0
         * and cpm 2.0 unless setCpm is called.
         */
        private var pricingValue = networkModel.pricingValue
        private var cpm = networkModel.pricingValue
        private var extraInstanceData: Map<String, Any?> = emptyMap()
        private var demandSource: String? = null

        /**
         * Each setter returns the builder, so calls can be chained before build.
         */
        fun setPricingValue(pricingValue: Double) = apply { this.pricingValue = pricingValue }
        fun setCpm(cpm: Double) = apply { this.cpm = cpm }
        fun setExtraInstanceData(data: Map<String, Any?>) = apply { extraInstanceData = data }
        fun setDemandSource(demandSource: String?) = apply { this.demandSource = demandSource }

        fun build() = NetworkResult(
            fetchResult, networkModel, networkAdapter, requestId, pricingValue, cpm, extraInstanceData, demandSource
        )
    }
}
