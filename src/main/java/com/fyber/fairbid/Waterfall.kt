/*
 * Runs a sequential waterfall over traditional network models and fetches non-traditional models
 * alongside it. onStarted arms the tta timer, and each requestNetwork fetch reports back through
 * onNetworkResult on the executor. That callback ends the run on a fill, requests the next model
 * from pendingNetworks, or ends it with no fill. The timer, a fill and the last no-fill each call
 * finish and then complete. They share the finished flag, inFlight and networkResults under the
 * object's lock, and resultFuture receives a Result only once. FetchResults and
 * NonTraditionalRequest turn fetches into responses kept per network name and instance id.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.internal.utils.ScreenUtils
import com.fyber.fairbid.mediation.NetworkResult
import com.fyber.fairbid.mediation.adapter.AdapterPool
import com.fyber.fairbid.mediation.adapter.NetworkAdapter
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.placements.Placement
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Tries the traditional network models in order; the first fill ends it, a failure goes on to the
 * next model, and the `tta` timer ends it with what it has.
 */
class Waterfall(
    val placement: Placement,
    networkModels: List<NetworkModel>,
    private val adapterPool: AdapterPool,
    private val ttaMillis: Int,
    private val executorService: ScheduledExecutorService,
    impressionsStore: ImpressionsStore,
    clockHelper: Utils.ClockHelper,
    val analyticsReporter: AnalyticsReporter,
    private val fetchResultFactory: FetchResult.Factory,
    screenUtils: ScreenUtils,
    val mediationRequest: MediationRequest
) {
    /**
     * Pairs a model with its latest fetch result: notYetRequested at first, then the network's
     * answer, or timeout if the waterfall ends while it is in flight. Volatile so a write made
     * under the waterfall's lock is seen by threads that read it without that lock.
     */
    class InstanceFetch(val networkModel: NetworkModel, @Volatile var fetchResult: FetchResult)

    class Result(val networkResults: List<NetworkResult>, val instanceFetches: List<InstanceFetch>)

    enum class EndReason { FILL, NO_FILL, TIMEOUT }

    val resultFuture: SettableFuture<Result> = SettableFuture.create()
    /**
     * One entry per model, in the order of networkModels, and every model never requested keeps
     * notYetRequested. Example: for models A, B and C where A fails and B fills, the Result holds
     * A failed, B filled and C not yet requested.
     */
    val instanceFetches = networkModels.map { InstanceFetch(it, fetchResultFactory.notYetRequested) }
    /**
     * A cursor over the same models that each non-fill result advances. A model must be taken from
     * this iterator when it is requested, or it is requested again when the iterator reaches it.
     */
    val pendingNetworks: Iterator<NetworkModel> = networkModels.iterator()

    private val networkResults = mutableListOf<NetworkResult>()
    /**
     * Set by finish; once true, new requests and late results are ignored.
     */
    private var finished = false
    /**
     * The fetch awaiting an answer, kept so finish can mark it as timed out.
     */
    private var inFlight: InstanceFetch? = null
    private var ttaTimer: ScheduledFuture<*>? = null

    /**
     * Arms the tta timer; if it fires before a fill or the last no-fill, the run ends as TIMEOUT.
     * Example: with ttaMillis 3000 and a network still loading at 3 s, that model's fetch is
     * recorded as timeout.
     */
    @Synchronized
    fun onStarted() {
        ttaTimer = executorService.schedule({
            finish()
            complete(EndReason.TIMEOUT)
        }, ttaMillis.toLong(), TimeUnit.MILLISECONDS)
    }

    /**
     * networkModel must be one of this waterfall's models by identity, since first throws when
     * none matches. The result listener runs on the executor and comes back through
     * onNetworkResult.
     */
    @Synchronized
    fun requestNetwork(networkModel: NetworkModel, isRetry: Boolean) {
        if (finished) return
        Logger.debug("Waterfall - requesting ${networkModel.name} - instance ${networkModel.instanceId}${if (isRetry) " (retry)" else ""}")
        val instanceFetch = instanceFetches.first { it.networkModel === networkModel }
        inFlight = instanceFetch
        // A listener call without a NetworkResult is dropped, which leaves the model in flight
        // until finish marks it timed out.
        adapterPool.fetchNetworkResult(networkModel, fetchResultFactory, mediationRequest.requestId, executorService)
            .addListener({ networkResult, _ -> networkResult?.let { onNetworkResult(instanceFetch, it) } }, executorService)
    }

    @Synchronized
    private fun onNetworkResult(instanceFetch: InstanceFetch, networkResult: NetworkResult) {
        // A result that arrives after the timer or after an earlier end is discarded, so the
        // timeout mark set by finish stays.
        if (finished) return
        instanceFetch.fetchResult = networkResult.fetchResult
        // Cleared before finish runs below, so a filled model's success is not overwritten with
        // timeout.
        inFlight = null
        networkResults.add(networkResult)
        when {
            networkResult.fetchResult.isSuccess -> {
                finish()
                complete(EndReason.FILL)
            }
            // More models remain, so the next one is requested while the lock is still held; the
            // lock is reentrant, so the nested requestNetwork call does not block.
            pendingNetworks.hasNext() -> requestNetwork(pendingNetworks.next(), false)
            else -> {
                finish()
                complete(EndReason.NO_FILL)
            }
        }
    }

    /** Stops the waterfall; a fetch still running counts as timed out. */
    @Synchronized
    fun finish() {
        // When finish runs inside the timer task, cancel(false) does not interrupt that task.
        finished = true
        ttaTimer?.cancel(false)
        // The fetch still waiting is recorded as a timeout, and its later answer is dropped by the
        // finished check.
        inFlight?.fetchResult = fetchResultFactory.timeout
        inFlight = null
    }

    @Synchronized
    fun complete(endReason: EndReason) {
        // Completion happens once: a timer that fires just after a fill, or any second call,
        // leaves the first Result in place.
        if (resultFuture.isDone) return
        Logger.debug("Waterfall - placement ${placement.id} ended: $endReason")
        // networkResults is copied so later changes to the list don't reach the Result;
        // instanceFetches is passed as it is.
        resultFuture.set(Result(networkResults.toList(), instanceFetches))
    }
}

/** A network that predicts its price instead of taking a place in the waterfall. */
interface NonTraditionalAdapter : NetworkAdapter {
    val marketingName: String

    /**
     * Null when the adapter has no prediction; NonTraditionalRequest stores the value, null
     * included, as predicted_ecpm in the fetch metadata.
     */
    fun predictedCpm(adType: Constants.AdType, instanceId: String): Double?

    fun pricingValue(adType: Constants.AdType, instanceId: String): Double?
}

/**
 * Example: a NO_FILL failure with message "none" gives Response(false, "none"), a success gives
 * Response(true, null), and a TIMEOUT failure gives null.
 */
object FetchResults {
    class Response(val isFill: Boolean, val failure: String?)

    /** A fetch that timed out gave no response. */
    fun toResponse(fetchResult: FetchResult): Response? =
        if (fetchResult.fetchFailure?.errorType == RequestFailure.TIMEOUT) null
        else Response(fetchResult.isSuccess, fetchResult.fetchFailure?.message)
}

/** Fetches the non-traditional network models while the waterfall runs. */
class NonTraditionalRequest(
    val mediationRequest: MediationRequest,
    placement: Placement,
    private val networkModels: List<NetworkModel>,
    val adapterPool: AdapterPool,
    impressionsStore: ImpressionsStore,
    screenUtils: ScreenUtils,
    val fetchResultFactory: FetchResult.Factory,
    val analyticsReporter: AnalyticsReporter,
    val clockHelper: Utils.ClockHelper,
    executorService: ScheduledExecutorService
) {
    class PendingFetch(val future: SettableFuture<FetchResult>, val startedAt: Long, val metadata: Map<String, Any?>)

    val resultsCollected = AtomicBoolean(false)
    val results: MutableList<NetworkResult> = CopyOnWriteArrayList()
    val pendingFetches: MutableMap<NetworkModel, PendingFetch> = ConcurrentHashMap()

    /**
     * Starts one fetch for each model whose adapter is registered and implements
     * NonTraditionalAdapter; every other model is skipped. Each pending fetch keeps its start time
     * from clockHelper and the adapter's predicted eCPM.
     */
    fun start() {
        for (networkModel in networkModels) {
            val adapter = adapterPool.getAdapter(networkModel.name, true) as? NonTraditionalAdapter ?: continue
            // Keyed by model, so a model listed twice keeps only its last fetch.
            pendingFetches[networkModel] = PendingFetch(
                adapter.fetch(networkModel, fetchResultFactory),
                clockHelper.currentTimeMillis,
                mapOf("predicted_ecpm" to adapter.predictedCpm(networkModel.adType, networkModel.instanceId))
            )
        }
    }

    /**
     * Shared by every NonTraditionalRequest. The key is the name and the instance id joined by a
     * colon, for example "NetworkA:fill", and a newer response for a key replaces the older one.
     */
    companion object {
        /** The last response of each network instance, with its pricing value. */
        val lastResponses = ConcurrentHashMap<String, Pair<FetchResults.Response, Double>>()

        fun recordResponse(networkModel: NetworkModel, response: FetchResults.Response, pricingValue: Double) {
            lastResponses["${networkModel.name}:${networkModel.instanceId}"] = response to pricingValue
        }
    }
}
