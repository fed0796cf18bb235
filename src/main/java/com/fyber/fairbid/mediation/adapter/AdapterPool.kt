package com.fyber.fairbid.mediation.adapter

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.NetworkResult
import com.fyber.fairbid.mediation.display.NetworkModel
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor

/** A third-party network's SDK as the mediation sees it. */
interface NetworkAdapter {
    val canonicalName: String

    /** Loads an ad for the model; the markup is given when an auction already chose the ad. */
    fun fetch(networkModel: NetworkModel, fetchResultFactory: FetchResult.Factory, markup: String? = null): SettableFuture<FetchResult>
}

/** The adapters that the app integrates, by network name. */
class AdapterPool {
    /**
     * Registered by canonicalName but looked up by NetworkModel.name, so the two must match
     * exactly.
     */
    private val adapters = ConcurrentHashMap<String, NetworkAdapter>()

    fun register(adapter: NetworkAdapter) {
        // A later adapter with the same canonical name replaces the earlier one.
        adapters[adapter.canonicalName] = adapter
    }

    /**
     * logMissing only decides whether a missing adapter is logged.
     */
    fun getAdapter(name: String, logMissing: Boolean): NetworkAdapter? =
        adapters[name].also { if (it == null && logMissing) Logger.debug("AdapterPool - no adapter for \"$name\"") }

    /**
     * Fetches the model through its network's adapter, as a result priced at the model's pricing
     * value; a network without an adapter fails at once.
     */
    fun fetchNetworkResult(
        networkModel: NetworkModel,
        fetchResultFactory: FetchResult.Factory,
        requestId: Int,
        executor: Executor,
        markup: String? = null
    ): SettableFuture<NetworkResult> {
        val adapter = getAdapter(networkModel.name, true)
        // Without an adapter the fetch is an already completed failure, so the listener below
        // still runs, with a null adapter.
        val fetch = adapter?.fetch(networkModel, fetchResultFactory, markup)
            ?: SettableFuture.create<FetchResult>().apply {
                set(fetchResultFactory.failure(RequestFailure.ADAPTER_NOT_FOUND, "No adapter for ${networkModel.name}"))
            }
        val networkResult = SettableFuture.create<NetworkResult>()
        // A failed fetch becomes an UNKNOWN failure with the error's message; the returned future
        // is always set, never failed.
        fetch.addListener({ fetchResult, error ->
            networkResult.set(
                NetworkResult.Builder(
                    fetchResult ?: fetchResultFactory.failure(RequestFailure.UNKNOWN, error?.message ?: "Unknown error"),
                    networkModel,
                    adapter,
                    requestId
                ).build()
            )
        }, executor)
        // Returned before the fetch completes.
        return networkResult
    }
}
