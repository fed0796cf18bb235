/*
 * Runs one ad request for a placement and settles a future with its outcome. Requests that fail
 * the entry checks are settled at once, and a cached fill still inside its cooldown is handed back
 * as is. Otherwise the ad unit's networks are split into buckets: the traditional ones go through
 * a Waterfall while the non-traditional ones are fetched in parallel. Their merged, price-sorted
 * results feed an auction when the ad unit has a marketplace URL. The auction response, or the
 * fallback modes when it yields no winner, decides the final outcome, and analytics are reported
 * once that outcome is set. The shared exchangeFallback is reset at the start of each request and
 * read again during fallback evaluation and in the outcome.
 */
package com.fyber.fairbid

import android.os.Handler
import android.os.Message
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.FutureUtils
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.common.lifecycle.OnScreenAdTracker
import com.fyber.fairbid.internal.AuctionSettings
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.ServiceLocator
import com.fyber.fairbid.internal.TrackingIdsUtils
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.internal.utils.ScreenUtils
import com.fyber.fairbid.mediation.NetworkResult
import com.fyber.fairbid.mediation.adapter.AdapterPool
import com.fyber.fairbid.mediation.config.MediationConfig
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.pmn.ProgrammaticNetworkAdapter
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.placements.Placement
import com.fyber.fairbid.sdk.placements.PlacementsHandler
import com.fyber.fairbid.sdk.placements.WaterfallAuditResult
import com.fyber.fairbid.sdk.session.UserSessionTracker
import com.fyber.fairbid.sdk.testsuite.bus.EventBus
import java.util.Locale
import java.util.concurrent.ScheduledExecutorService

/**
 * Holds every collaborator one request needs. requestPlacement is the entry point. The other
 * methods are listeners chained on futures and run on executorService: waterfall result, then
 * audit, then auction response, then network result, then outcome. The onScreenAdTracker
 * constructor argument is not stored as a property.
 */
class PlacementRequest(
    val placement: Placement,
    val adUnit: AdUnit,
    val mediationConfig: MediationConfig,
    val mediationRequest: MediationRequest,
    val clockHelper: Utils.ClockHelper,
    val analyticsReporter: AnalyticsReporter,
    val adapterPool: AdapterPool,
    val impressionsStore: ImpressionsStore,
    val executorService: ScheduledExecutorService,
    val fullscreenAdCloseTimestampTracker: FullscreenCloseTracker,
    val idUtils: IdUtils,
    val trackingIDsUtils: TrackingIdsUtils,
    val privacyHandler: PrivacyHandler,
    val screenUtils: ScreenUtils,
    val userSessionTracker: UserSessionTracker,
    val fetchResultFactory: FetchResult.Factory,
    val exchangeFallback: ExchangeFallback,
    onScreenAdTracker: OnScreenAdTracker
) {

    /**
     * Returns a future right away. It is already set when the request cannot be filled. When a
     * saved fill inside its cooldown exists, the saved audit future is returned instead of the one
     * created here. In every other case the future is completed later from the listener chain
     * started below.
     */
    fun requestPlacement(
        onRequestStarted: Action<Int, Void>,
        requestedAdType: Constants.AdType,
        placementsHandler: PlacementsHandler,
        programmaticNetworkInfoRetriever: ProgrammaticNetworkInfoRetriever
    ): SettableFuture<PlacementRequestResult> {
        val placementRequestFuture = SettableFuture.create<PlacementRequestResult>()
        // Start time shared by the audit result, the fallback outcomes and the not-fillable
        // outcome, so each of them measures its duration from this moment.
        val timeStartedAt = clockHelper.currentTimeMillis

        // The reporting listener is attached before anything can set the future, because the
        // not-fillable branch sets it synchronously further down.
        placementRequestFuture.addListener(onAuctionResult(), executorService)

        // The checks run in order and the first match decides, so only one reason is logged. For
        // example, a capped placement whose ad type also mismatches logs only the capping message.
        val canBeFilled = when {
            // DUMMY_PLACEMENT is the sentinel placement for an id that was not found.
            placement == Placement.DUMMY_PLACEMENT -> {
                Logger.debug("PlacementRequest - The requested placement does not exist")
                false
            }

            // Capping is judged against the impressions recorded in impressionsStore.
            placement.isCapped(impressionsStore) -> {
                Logger.debug("PlacementRequest - Ad fetch not allowed for placement: \"${placement.name}\" - id: \"${placement.id}\"")
                false
            }

            // A request for one ad type against a placement of another type is refused rather than
            // converted.
            requestedAdType != placement.adType -> {
                Logger.debug("PlacementRequest - The placement type \"${placement.adType}\" does not match the requested ad type \"$requestedAdType\"")
                false
            }

            // A placement with no configured ad units comes with the DUMMY_AD_UNIT sentinel.
            adUnit == AdUnit.DUMMY_AD_UNIT -> {
                Logger.debug("PlacementRequest - There are no ad units configured within the requested placement")
                false
            }

            // A single restriction that reports the ad unit as restricted is enough to refuse the
            // fetch; an empty restriction list never blocks.
            adUnit.fetchRestrictions.any { it.isRestricted(adUnit.id, impressionsStore) } -> {
                Logger.debug("PlacementRequest - Ad fetch not allowed for ad unit: \"${adUnit.auid}\"")
                false
            }

            else -> true
        }

        if (canBeFilled) {
            val placementAdType = placement.adType
            val placementId = placement.id

            // cached fills are not reused for banners, test suite requests or fallback fill replacer requests
            val noCooldownException = placementAdType != Constants.AdType.BANNER &&
                    !mediationRequest.isTestSuiteRequest &&
                    !mediationRequest.isFallbackFillReplacer

            // a previous fill is returned again while its cooldown period is still valid
            if (noCooldownException) {
                // getAuditResultFuture can return null, in which case there is nothing to reuse. A
                // previous future that is not done yet, or whose get() throws, also counts as no
                // saved result, and a fresh request starts.
                val savedResult = placementsHandler
                    .getAuditResultFuture(placementId, placementAdType)
                    ?.let { auditResultFuture ->
                        val result = if (auditResultFuture.isDone) {
                            try {
                                auditResultFuture.get()
                            } catch (error: Exception) {
                                Logger.debug("Error getting the result - $error")
                                null
                            }
                        } else null

                        // Only a finished result with a fill can be reused; a saved no-fill never
                        // short-circuits the request.
                        if (result != null && result.hasFill()) {
                            Logger.debug(
                                String.format(
                                    Locale.ENGLISH,
                                    "Placement %d for ad type %s has been requested before and has a fill.\n|Checking for cooldown period...",
                                    placementId,
                                    placementAdType
                                )
                            )
                            // The cooldown is checked against the current time, so the same saved
                            // fill can be reused by several requests until its window lapses.
                            if (result.isCooldownValid(clockHelper.currentTimeMillis)) {
                                Logger.debug("Cooldown period is still valid - returning existing fill.")
                                // Age of the reused fill. For example, a fill that ended at 30000
                                // ms and is reused at 75000 ms is reported with age 45000.
                                val age = analyticsReporter.clockHelper.currentTimeMillis - result.endedAt()
                                val event = analyticsReporter.newEvent(
                                    analyticsReporter.eventDefinitions.definitionFor(EventType.FILL_COOLDOWN),
                                    result.adType(),
                                    result.placementId
                                )
                                AnalyticsReporter.addRequestResultData(event, result)
                                event.customParams["age"] = age
                                // Reports the ad unit's fill_cooldown_time setting, which falls
                                // back to 120 when unset.
                                event.customParams["fill_cooldown_time"] =
                                    result.adUnit().config.get("fill_cooldown_time", 120).toLong()
                                event.sessionData = analyticsReporter.sessionDataProvider.current()
                                analyticsReporter.eventSender.send(event, false)
                                // The saved audit future itself becomes the return value, so no
                                // networks are requested for this call.
                                auditResultFuture
                            } else {
                                Logger.debug("Cooldown period has expired - proceeding with the request.")
                                // The stored close timestamp for this placement is dropped once
                                // the old fill has expired, before a new request goes out.
                                fullscreenAdCloseTimestampTracker.closeTimestamps.remove(placementId)
                                null
                            }
                        } else null
                    }

                // Reaching this point with null means the request goes ahead normally.
                if (savedResult != null) return savedResult
            }

            // The start callback fires only for requests that really go out to networks, not for
            // refused or cached ones.
            onRequestStarted.apply(placementId)

            // Clears the exchange fallback state left by any earlier request, since fallback
            // evaluation and the final outcome read it again for this one.
            exchangeFallback.reset()

            // groupBy keeps the ad unit's network order inside each bucket, and an empty bucket
            // has no key at all, which is why every lookup below uses orEmpty().
            val networksGroupedByType = adUnit.networkModels.groupBy { networkModel ->
                if (networkModel.isProgrammatic()) {
                    // A programmatic model whose adapter is absent or of another type lands in
                    // UNSUPPORTED_PROGRAMMATIC. Nothing below reads that bucket, so such a network
                    // takes part in neither the auction nor the waterfall.
                    if (adapterPool.getAdapter(networkModel.name, false) is ProgrammaticNetworkAdapter) {
                        NetworkBucket.PROGRAMMATIC
                    } else {
                        Logger.debug("Programmatic implementation for \"${networkModel.name}\" missing - filtering it from the programmatic bucket...")
                        NetworkBucket.UNSUPPORTED_PROGRAMMATIC //pmn network without adapter
                    }
                } else {
                    // Only integration type 4 is sent to the non-traditional bucket; every other
                    // non-programmatic model goes to the waterfall.
                    if (networkModel.integrationType == 4)
                        NetworkBucket.NON_TRADITIONAL
                    else NetworkBucket.TRADITIONAL
                }
            }

            // Retrieval starts now and runs while the waterfall does. Its future is read only by
            // the AuctionAgent built later, and the call is made even when the programmatic bucket
            // is empty.
            val programmaticNetworkInfosFuture = programmaticNetworkInfoRetriever.retrieve(
                networksGroupedByType[NetworkBucket.PROGRAMMATIC].orEmpty(),
                mediationRequest,
                3000L
            )

            // The ad unit's tta setting is multiplied by 1000 before it reaches the Waterfall, so
            // the default 60 becomes 60000.
            val waterfall = Waterfall(
                placement,
                networksGroupedByType[NetworkBucket.TRADITIONAL].orEmpty(),
                adapterPool,
                adUnit.config.get("tta", 60) * 1000,
                executorService,
                impressionsStore,
                clockHelper,
                analyticsReporter,
                fetchResultFactory,
                screenUtils,
                mediationRequest
            )

            // Owns the non-traditional fetches. Their results are not merged here but when the
            // waterfall finishes, in buildWaterfallAuditResult.
            val nonTraditionalRequest = NonTraditionalRequest(
                mediationRequest, placement, networksGroupedByType[NetworkBucket.NON_TRADITIONAL].orEmpty(),
                adapterPool, impressionsStore, screenUtils, fetchResultFactory,
                analyticsReporter, clockHelper, executorService
            )

            Logger.debug { buildWaterfallMessage(waterfall, networksGroupedByType) }

            // Started before the waterfall so that both groups of networks load at the same time.
            nonTraditionalRequest.start()

            // start the waterfall
            if (waterfall.mediationRequest.isFastFirstRequest) {
                // A fast first request skips every traditional network. The waterfall result is
                // set at once with no network results and whatever instance fetches exist, and the
                // auction step still runs from the listener below.
                waterfall.analyticsReporter.reportFastFirstRequest(
                    waterfall.mediationRequest,
                    waterfall.placement.defaultAdUnit.id
                )
                waterfall.resultFuture.set(Waterfall.Result(emptyList(), waterfall.instanceFetches))
            } else {
                // In a normal request the start is reported before the first network is asked, so
                // analytics see the start ahead of any per-network events.
                waterfall.analyticsReporter.reportWaterfallStarted(
                    waterfall.mediationRequest,
                    waterfall.placement.defaultAdUnit.id
                )
                // The placement id is posted to the event bus's main-thread handler under message
                // code 20, and only when a receiver for that code is registered.
                if (EventBus.hasReceivers(20)) {
                    val eventBusMainThread: Handler = EventBus.eventBusMainThread
                    val message: Message = eventBusMainThread.obtainMessage(20)
                    message.obj = waterfall.placement.id
                    eventBusMainThread.sendMessage(message)
                }
                // Only the first pending network is requested here. If no traditional network
                // exists, the waterfall ends immediately with NO_FILL.
                if (waterfall.pendingNetworks.hasNext()) {
                    waterfall.onStarted()
                    waterfall.requestNetwork(waterfall.pendingNetworks.next(), false)
                } else {
                    waterfall.finish()
                    waterfall.complete(Waterfall.EndReason.NO_FILL)
                }
            }

            // Everything after the waterfall runs from this listener: the audit of all mediation
            // results is built first, and the auction step follows it.
            waterfall.resultFuture.addListener(
                SettableFuture.Listener<Waterfall.Result> { waterfallResult, error ->
                    val waterfallAuditResult =
                        buildWaterfallAuditResult(nonTraditionalRequest, waterfallResult, timeStartedAt, error)

                    // Without a marketplace URL no auction is sent. A NoAuctionResponse with equal
                    // start and end times is returned instead, and runAuction turns it into a
                    // generic error, which leads to fallback evaluation.
                    val auctionResultFuture: SettableFuture<AuctionResponse> = if (adUnit.marketplaceUrl.isEmpty()) {
                        Logger.debug("PlacementRequest - Cannot run auction - returning mediation result right away")
                        val now = clockHelper.currentTimeMillis
                        SettableFuture.create<AuctionResponse>().apply {
                            set(NoAuctionResponse(now, now))
                        }
                    } else {
                        // A new AuctionAgent per request. It receives the programmatic info future
                        // started earlier, so the auction can use that info.
                        val auctionAgent = AuctionAgent(
                            mediationRequest,
                            programmaticNetworkInfosFuture,
                            placement,
                            adUnit,
                            mediationConfig.exchangeData,
                            adapterPool,
                            executorService,
                            clockHelper,
                            idUtils,
                            analyticsReporter,
                            false,
                            false,
                            null,
                            SettableFuture.create()
                        )

                        Logger.debug("PlacementRequest - AuctionAgent ($auctionAgent)  created for placement - ${placement.name}(id: ${placement.id})")

                        val sdkConfiguration = mediationConfig.sdkConfiguration
                        // Auction settings are looked up per ad type, and their
                        // disable_marketplace value (false when unset) is passed on to the auction
                        // request.
                        val auctionSettings = AuctionSettings.forAdType(placement.adType, sdkConfiguration)
                        val advertisingInfo = ServiceLocator.components.advertisingInfo()

                        // The auction timeout comes from auction_request_timeout with a default of
                        // 5, and the waterfall audit travels with the request so that the auction
                        // sees the mediation results.
                        auctionAgent.requestAuction(
                            adUnit.marketplaceUrl,
                            adUnit.config.get("auction_request_timeout", 5),
                            waterfallAuditResult,
                            auctionSettings.get("disable_marketplace", false),
                            userSessionTracker,
                            trackingIDsUtils,
                            privacyHandler,
                            advertisingInfo.isAdvertisingIdDisabled
                        )
                    }

                    // Once the auction response arrives, runAuction converts it into a network
                    // result.
                    auctionResultFuture.addListener(
                        onAuctionFinished(waterfallAuditResult, timeStartedAt, placementRequestFuture),
                        executorService
                    )
                },
                executorService
            )
        } else {
            // For a refused request the outcome carries no waterfall, auction or winner, and
            // setting it fires the reporting listener as a no-fill.
            placementRequestFuture.set(
                PlacementRequestOutcome(placement, adUnit, mediationRequest, timeStartedAt, clockHelper.currentTimeMillis)
            )
        }

        return placementRequestFuture
    }

    /**
     * Builds the debug text for a just-started request. It lists the waterfall instances with
     * their fetch state, the non-traditional and programmatic buckets, and the ad unit's
     * marketplace URL, or a placeholder for the dummy ad unit.
     */
    private fun buildWaterfallMessage(
        waterfall: Waterfall,
        networksGroupedByType: Map<NetworkBucket, List<NetworkModel>>
    ): String {
        // Either bucket may be null when the ad unit has no network of that kind.
        val nonTraditionalNetworkInfos =
            networksGroupedByType[NetworkBucket.NON_TRADITIONAL]
        val programmaticNetworks = networksGroupedByType[NetworkBucket.PROGRAMMATIC]

        val identifier =
            "Requested placement - ${placement.name} (id: ${placement.id}) with ad type - ${placement.adType}"

        return " \n" + LogMessages.section(
            identifier,
            """
                |${LogMessages.requestEntry(waterfall.mediationRequest).format()}
                |
                |${
                LogMessages.Entry(
                    "Waterfall Mediation Networks",
                    waterfall.instanceFetches.takeIf { it.isNotEmpty() }
                        ?.map {
                            val fetchResultMessage =
                                if (it.fetchResult.isSuccess ||
                                    it.fetchResult.fetchFailure?.errorType != RequestFailure.NOT_YET_REQUESTED
                                ) {
                                    val message =
                                        if (it.fetchResult.isSuccess) "Fill" else it.fetchResult.fetchFailure
                                    listOf(
                                        LogMessages.Entry("fetch result: $message", emptyList())
                                    )
                                } else emptyList()
                            LogMessages.Entry(
                                "Network name: ${it.networkModel.name}",
                                listOf(
                                    LogMessages.Entry("instance id: ${it.networkModel.instanceId}", emptyList()),
                                    LogMessages.Entry("pricing value: ${it.networkModel.pricingValue}", emptyList())
                                ) + fetchResultMessage
                            )
                        }
                        ?: listOf(LogMessages.Entry("None", emptyList()))
                ).format()
            }
                |${NetworkLogs.describe("Non traditional Networks", nonTraditionalNetworkInfos, false)}
                |${NetworkLogs.describe("Programmatic Networks", programmaticNetworks, true)}
                |
                |${
                StringBuilder()
                    .append("Fyber Marketplace URL:\n\t")
                    .apply {
                        if (adUnit != AdUnit.DUMMY_AD_UNIT) {
                            append(adUnit.marketplaceUrl)
                        } else {
                            append("No URL found")
                        }
                    }
            }
        """.trimMargin()
        )
    }

    /**
     * Merges the waterfall's results with the non-traditional results, sorts them by pricing value
     * from high to low, and picks the first successful one as winner. For example, A 2.0 failed, B
     * 1.5 filled and C 1.8 filled give the order A, C, B and winner C. A null waterfallResult
     * leaves only the non-traditional results.
     */
    fun buildWaterfallAuditResult(
        nonTraditionalRequest: NonTraditionalRequest,
        waterfallResult: Waterfall.Result?,
        timeStartedAt: Long,
        error: Throwable?
    ): WaterfallAuditResult {
        // The end time is taken before the non-traditional results are collected, so the time
        // spent collecting them is not part of the audit's duration.
        val endedAt = clockHelper.currentTimeMillis

        // compareAndSet lets only the first call collect the non-traditional fetches. Later calls
        // reuse the results already stored instead of adding them a second time.
        if (nonTraditionalRequest.resultsCollected.compareAndSet(false, true)) {
            val collectedResults = nonTraditionalRequest.pendingFetches.mapNotNull { (networkModel, pendingFetch) ->
                val networkAdapterPool = nonTraditionalRequest.adapterPool
                // The adapter lookup is done while holding the pool's lock. A network whose
                // adapter is missing returns null and is dropped by mapNotNull.
                val adapter = synchronized(networkAdapterPool) {
                    networkAdapterPool.getAdapter(networkModel.name, true)
                } as NonTraditionalAdapter?
                if (adapter != null) {
                    val now = nonTraditionalRequest.clockHelper.currentTimeMillis
                    Logger.debug("NonTraditionalNetworksRequest - checking fetch result for ${networkModel.name} instance id ${networkModel.instanceId}")
                    val timeoutResult = nonTraditionalRequest.fetchResultFactory.timeout
                    // A fetch still running at this point, or one whose get() throws, is recorded
                    // as the factory's timeout result; non-traditional networks get no extra
                    // waiting time.
                    val fetchResult: FetchResult = if (pendingFetch.future.isDone) {
                        try {
                            pendingFetch.future.get()
                        } catch (fetchError: Exception) {
                            Logger.debug("NonTraditionalNetworksRequest - error when getting the fetch result - $fetchError")
                            timeoutResult
                        }
                    } else timeoutResult

                    // Both real timeouts and substituted ones are reported. For example, a fetch
                    // started at 1000 ms and checked at 4500 ms is reported with a duration of
                    // 3500.
                    if (fetchResult.fetchFailure?.errorType == RequestFailure.TIMEOUT) {
                        val duration = now - pendingFetch.startedAt
                        nonTraditionalRequest.analyticsReporter.reportInstanceTimeout(
                            nonTraditionalRequest.mediationRequest,
                            networkModel,
                            duration,
                            pendingFetch.metadata
                        )
                    }

                    // A missing predicted CPM or pricing value becomes 0.0, which puts such a
                    // network at the bottom of the price-sorted list.
                    val price = adapter.predictedCpm(networkModel.adType, networkModel.instanceId) ?: 0.0
                    val pricingValue = adapter.pricingValue(networkModel.adType, networkModel.instanceId) ?: 0.0
                    // Only fetch results that convert into a network response are recorded,
                    // together with their pricing value.
                    FetchResults.toResponse(fetchResult)?.let { networkResponse ->
                        NonTraditionalRequest.recordResponse(
                            networkModel,
                            networkResponse,
                            pricingValue
                        )
                    }
                    // The predicted CPM is used both as the result's CPM and for both extra
                    // instance data keys.
                    NetworkResult.Builder(
                        fetchResult,
                        networkModel,
                        adapter,
                        nonTraditionalRequest.mediationRequest.requestId
                    )
                        .setPricingValue(pricingValue)
                        .setCpm(price)
                        .setExtraInstanceData(
                            mapOf(
                                "predicted_ecpm" to price,
                                "ecpm_override" to price
                            )
                        )
                        .setDemandSource(adapter.marketingName)
                        .build()
                } else null
            }
            // The collected results are added to the request's shared list, which the merge below
            // reads.
            nonTraditionalRequest.results.addAll(collectedResults)
        }

        // The sort keeps the input order for equal pricing values, so on a tie a waterfall result
        // comes before a non-traditional one.
        val auctionWaterfallResults =
            (waterfallResult?.networkResults.orEmpty() + nonTraditionalRequest.results).sortedWith(
                compareByDescending { it.pricingValue }
            )
        // Failed results keep their place in the list for the audit but can never win.
        val winner = auctionWaterfallResults.firstOrNull { it.fetchResult.isSuccess }

        val auditResult = WaterfallAuditResult(
            placement,
            adUnit,
            mediationRequest,
            winner,
            timeStartedAt,
            endedAt,
            auctionWaterfallResults,
            waterfallResult?.instanceFetches
        )

        // A missing waterfall result is logged as an error, but the audit is still returned,
        // without instance fetches, so that the auction step can go ahead.
        if (waterfallResult == null) Logger.error(
            "PlacementRequest - Error while evaluating the networks within the waterfall",
            error
        )

        Logger.debug { waterfallAuditMessage(auditResult) }

        return auditResult
    }

    /**
     * Reports the final outcome once it is set. A future that fails yields a null result and
     * reports nothing.
     */
    private fun onAuctionResult(): SettableFuture.Listener<PlacementRequestResult> =
        SettableFuture.Listener { placementRequestResult, _ ->
            placementRequestResult?.let {
                reportRequestResult(it)
            }
        }

    //Waterfall goes first, winner is determined either on waterfall or on auction after auction is executed
    private fun onAuctionFinished(
        waterfallAuditResult: WaterfallAuditResult,
        timeStartedAt: Long,
        placementRequestFuture: SettableFuture<PlacementRequestResult>
    ): SettableFuture.Listener<AuctionResponse> = SettableFuture.Listener { auctionResult, error ->
        runAuction(
            waterfallAuditResult,
            timeStartedAt,
            placementRequestFuture,
            auctionResult,
            error
        )
    }

    /**
     * Maps each kind of auction response to a future of the winning network result, then hands it
     * to onNetworkResult. Every branch produces a future: some are already completed with a result
     * or an error, and others come from the AuctionAgentHelper.
     */
    private fun runAuction(
        waterfallAuditResult: WaterfallAuditResult,
        timeStartedAt: Long,
        placementRequestFuture: SettableFuture<PlacementRequestResult>,
        auctionResult: AuctionResponse?,
        error: Throwable?
    ) {
        val resultFuture: SettableFuture<NetworkResult> = when (auctionResult) {
            //if we already have an upfront result running an auction is useless
            is TmnFillResponse -> {
                // A TMN fill response keeps the waterfall's winner as the result. When the
                // waterfall had no winner, the future fails with NoTmnFill.
                SettableFuture.create<NetworkResult>().apply {
                    val result = waterfallAuditResult.winner

                    if (result != null) {
                        set(result)
                    } else {
                        setException(AuctionError.NoTmnFill())
                    }
                }
            }
            is ProgrammaticResponse -> {
                // The helper's callback calls reportRequestResult with the results it delivers.
                val auctionAgent = AuctionAgentHelper(
                    placement,
                    adUnit,
                    mediationRequest,
                    adapterPool,
                    screenUtils,
                    fetchResultFactory,
                    analyticsReporter,
                    clockHelper,
                    executorService,
                    false,
                    TaggedCallback("AuctionAgent", this) { result: PlacementRequestResult ->
                        reportRequestResult(result)
                    }
                )
                auctionAgent.fromProgrammaticResponse(auctionResult)
            }
            is ExchangeResponse -> {
                // An exchange response is not used when disable_marketplace is set for this ad
                // type. The attempt is logged as an analytics event and the future fails with
                // MarketplaceDisabled.
                val sdkConfiguration = mediationConfig.sdkConfiguration

                if (AuctionSettings.forAdType(placement.adType, sdkConfiguration).get("disable_marketplace", false)) {
                    val event = analyticsReporter.newEvent(
                        analyticsReporter.eventDefinitions.definitionFor(EventType.AUCTION_FAILURE_MARKETPLACE_DISABLED),
                        placement.adType,
                        placement.id
                    )
                    event.requestData = AnalyticsReporter.requestDataOf(mediationRequest)
                    event.adUnitData = AdUnitInfo(adUnit.id)
                    event.sessionData = analyticsReporter.sessionDataProvider.current()
                    analyticsReporter.eventSender.send(event, false)

                    SettableFuture.create<NetworkResult>().apply {
                        setException(AuctionError.MarketplaceDisabled())
                    }
                } else {
                    val auctionAgent = AuctionAgentHelper(
                        placement,
                        adUnit,
                        mediationRequest,
                        adapterPool,
                        screenUtils,
                        fetchResultFactory,
                        analyticsReporter,
                        clockHelper,
                        executorService,
                        false,
                        TaggedCallback("AuctionAgent", this) { result: PlacementRequestResult ->
                            reportRequestResult(result)
                        }
                    )
                    // The exchange response is turned into a network result through the helper,
                    // with null as the second argument.
                    auctionAgent.fromExchangeResponse(auctionResult, null)
                }
            }
            is NoFillResponse -> {
                // An auction no-fill becomes a failed future, so fallback evaluation comes next.
                SettableFuture.create<NetworkResult>().apply {
                    setException(AuctionError.NoFill())
                }
            }
            is NoAuctionResponse -> {
                // This is the path taken when the ad unit has no marketplace URL.
                SettableFuture.create<NetworkResult>().apply {
                    setException(AuctionError.Generic(Exception("No auction run - there was no url")))
                }
            }
            else -> {
                // Also covers a null response, which happens when the auction future itself
                // failed. Its error is kept when present and otherwise replaced by a generic
                // unknown error.
                SettableFuture.create<NetworkResult>().apply {
                    setException(error
                        ?.also {
                            Logger.debug("PlacementRequest - Auction failed - " + (it.localizedMessage ?: "Unknown error"))
                        }
                        ?: AuctionError.Generic(Exception("Unknown error")))
                }
            }
        }

        resultFuture.addListener(
            onNetworkResult(
                timeStartedAt,
                waterfallAuditResult,
                auctionResult,
                placementRequestFuture
            ),
            executorService
        )
    }

    /**
     * Turns the auction's network result into the request outcome and pipes it into the outer
     * future. A successful result wins outright. Otherwise a test suite request ends without a
     * winner, and any other request goes through the fallback modes.
     */
    private fun onNetworkResult(
        timeStartedAt: Long,
        waterfallAuditResult: WaterfallAuditResult,
        auctionResult: AuctionResponse?,
        placementRequestFuture: SettableFuture<PlacementRequestResult>
    ): SettableFuture.Listener<NetworkResult> = SettableFuture.Listener { result, error ->
        val now = clockHelper.currentTimeMillis

        // The source is MediationWinner when the winner came from the waterfall through a TMN fill
        // response, and AuctionWinner for every other response type.
        val winnerInformedAfterAuction: PlacementRequestOutcome? =
            if (result != null && result.fetchResult.isSuccess) {
                PlacementRequestOutcome(
                    placement,
                    adUnit,
                    mediationRequest,
                    timeStartedAt,
                    now,
                    waterfallAuditResult,
                    auctionResult,
                    exchangeFallback,
                    result,
                    if (auctionResult is TmnFillResponse) PlacementRequestResult.ResultSource.MediationWinner
                    else PlacementRequestResult.ResultSource.AuctionWinner
                )
            } else if (auctionResult is TmnFillResponse) {
                // A TMN fill response whose result did not succeed falls back to the waterfall
                // winner when one exists; otherwise the no-fill is logged.
                val tmnFill = waterfallAuditResult.winner
                if (tmnFill != null) {
                    PlacementRequestOutcome(
                        placement,
                        adUnit,
                        mediationRequest,
                        timeStartedAt,
                        now,
                        waterfallAuditResult,
                        auctionResult,
                        exchangeFallback,
                        tmnFill,
                        PlacementRequestResult.ResultSource.MediationWinner
                    )
                } else {
                    Logger.debug("PlacementRequest - The auction returned a TMN fill but there's none available")
                    null
                }
            } else null

        val resultFuture: SettableFuture<PlacementRequestResult>
        if (winnerInformedAfterAuction != null) {
            resultFuture = SettableFuture.create()
            resultFuture.set(winnerInformedAfterAuction)
        } else if (mediationRequest.isTestSuiteRequest) {
            resultFuture = SettableFuture.create()
            resultFuture.set(
                PlacementRequestOutcome(
                    placement,
                    adUnit,
                    mediationRequest,
                    timeStartedAt,
                    now,
                    waterfallAuditResult,
                    auctionResult,
                    exchangeFallback
                )
            )
        } else {
            // The failing network result takes priority over the listener's error when the error
            // for the fallback reason is built.
            val auctionError = AuctionError.from(handleAuctionError(result, error))
            resultFuture = SettableFuture.create()

            // A fallback fill replacer request gets only NONE, which evaluateFallback skips, so it
            // ends with no fallback winner.
            val fallbackModes = if (mediationRequest.isFallbackFillReplacer) {
                listOf(
                    FallbackMode.NONE
                ) // do not accept any more fallback results from fallback request
            } else {
                // Banners use only the waterfall fallback, or none at all when
                // fallback_mode_on_request is NONE.
                when (mediationRequest.adType) {
                    // don't use exchange as fallback for banners
                    Constants.AdType.BANNER ->
                        if (adUnit.config.get("fallback_mode_on_request", FallbackMode.WATERFALL) == FallbackMode.NONE) {
                            emptyList()
                        } else listOf(FallbackMode.WATERFALL)

                    else -> when (adUnit.config.get("fallback_mode_on_request", FallbackMode.WATERFALL)) {
                        // With the WATERFALL mode, the waterfall fill is tried first and the
                        // exchange second.
                        FallbackMode.WATERFALL -> listOf(
                            FallbackMode.WATERFALL,
                            FallbackMode.EXCHANGE
                        )
                        // With the EXCHANGE mode, the exchange is tried first and the waterfall
                        // second.
                        FallbackMode.EXCHANGE -> listOf(
                            FallbackMode.EXCHANGE,
                            FallbackMode.WATERFALL
                        )
                        // The exchange goes first when its price is at least the waterfall
                        // winner's pricing value, which counts as 0.0 without a winner. For
                        // example, 2.5 against 2.0 puts the exchange first, and 1.0 against 2.0
                        // puts the waterfall first. Without an exchange price only the waterfall
                        // is tried.
                        FallbackMode.EXHAUSTIVE -> {
                            val networkModel = waterfallAuditResult.winner?.networkModel
                            exchangeFallback.pricingValue()?.let { exchangePrice ->
                                if (exchangePrice - (networkModel?.pricingValue ?: 0.0) >= 0.0) {
                                    listOf(
                                        FallbackMode.EXCHANGE,
                                        FallbackMode.WATERFALL
                                    )
                                } else {
                                    listOf(
                                        FallbackMode.WATERFALL,
                                        FallbackMode.EXCHANGE
                                    )
                                }
                            } ?: listOf(FallbackMode.WATERFALL)
                        }
                        else -> emptyList()
                    }
                }.mapIndexed { index, item ->
                    // a waterfall fallback that follows another mode runs after the exchange
                    if (index > 0 && item == FallbackMode.WATERFALL) {
                        // For example, EXCHANGE followed by WATERFALL becomes EXCHANGE followed by
                        // WATERFALL_AFTER_EXCHANGE, while a list that starts with WATERFALL stays
                        // unchanged.
                        FallbackMode.WATERFALL_AFTER_EXCHANGE
                    } else item
                }
            }

            // Tries the modes in order and stops at the first one that gives a winner.
            val fallbackCheck = evaluateFallback(
                fallbackModes,
                waterfallAuditResult,
                exchangeFallback,
                auctionError.reason
            )

            // The state is read after evaluateFallback ran, because requesting the exchange fill
            // there can change it.
            val isExchangeNotLoaded = exchangeFallback.state() == ExchangeFallback.State.NOT_LOADED
            // When the exchange was a candidate but did not load and nothing won, the outcome is
            // marked as still waiting on an exchange fallback for the auction reason.
            val pendingSource =
                if (fallbackModes.contains(FallbackMode.EXCHANGE) && isExchangeNotLoaded && fallbackCheck.winner == null) {
                    PlacementRequestResult.ResultSource.ExchangeFallbackSource(FallbackReason.AUCTION)
                } else null

            // The end time is the moment the fallback check finished, not the moment this listener
            // started.
            resultFuture.set(
                PlacementRequestOutcome(
                    placement,
                    adUnit,
                    mediationRequest,
                    timeStartedAt,
                    fallbackCheck.timestamp,
                    waterfallAuditResult,
                    auctionResult,
                    exchangeFallback,
                    fallbackCheck.winner,
                    fallbackCheck.resultSource,
                    pendingSource
                )
            )
        }

        // Copies the outcome into the future returned by requestPlacement; setting that future
        // triggers the reporting listener.
        FutureUtils.pipe(resultFuture, placementRequestFuture, executorService)
    }

    /**
     * Recursive: each call tries the first remaining mode and, when it gives no winner, calls
     * itself on the rest of the list. An empty list ends the recursion with no winner and the
     * current time. For example, for EXCHANGE followed by WATERFALL_AFTER_EXCHANGE, a failed
     * exchange fill leads to the waterfall fallback.
     */
    fun evaluateFallback(
        remainingFallbacks: List<FallbackMode>,
        currentWaterfallAuditResult: WaterfallAuditResult,
        exchangeFallback: ExchangeFallback,
        reason: FallbackReason
    ): FallbackCheck {
        val mode = remainingFallbacks.firstOrNull()
            ?: return FallbackCheck(clockHelper.currentTimeMillis, null, null)

        val fallbackWinner: FallbackWinner? = when (mode) {
            FallbackMode.EXCHANGE -> {
                // Read before any fill is requested, and used only in the log message when the
                // exchange fallback is not allowed.
                val exchangeStateWhenNoFill = exchangeFallback.state().isFillAvailable

                if (placement.canFallbackToExchange()) {
                    // requestFill may return null. Only a successful result becomes a winner, and
                    // the analytics callback reports the fallback with the exchange source.
                    exchangeFallback
                        .requestFill(mediationRequest) { fallbackResult: NetworkResult ->
                            analyticsReporter.reportFallback(
                                fallbackResult.networkModel,
                                adUnit,
                                mediationRequest,
                                PlacementRequestResult.ResultSource.ExchangeFallbackSource(reason)
                            )
                        }
                        ?.takeIf { it.fetchResult.isSuccess }
                        ?.let {
                            FallbackWinner(
                                it,
                                PlacementRequestResult.ResultSource.ExchangeFallbackSource(reason)
                            )
                        }
                } else {
                    Logger.info(
                        "PlacementRequest - Exchange fallback - 'exchange_fallback' flag is false: " +
                                if (exchangeStateWhenNoFill) {
                                    "not using the exchange fallback (potential) fill"
                                } else "no exchange fallback fill to be discarded"
                    )
                    null
                }
            }
            FallbackMode.WATERFALL, FallbackMode.WATERFALL_AFTER_EXCHANGE -> {
                // The waterfall fallback is allowed only when the placement permits it; otherwise
                // any mediation fill is discarded and this mode gives no winner.
                if (placement.canFallbackToMediation()) {
                    val networkResult = currentWaterfallAuditResult.mediationFallbackResult()
                    if (networkResult != null) {
                        val networkModel = networkResult.networkModel
                        Logger.info("PlacementRequest - Waterfall fallback - Falling back to mediation [${networkModel.name} - ${networkModel.instanceId}].")
                    } else {
                        Logger.info("PlacementRequest - Waterfall fallback - there is no TMN fill to fall back to")
                    }
                    networkResult?.let {
                        // A waterfall fill used after the exchange, while the exchange is still
                        // NOT_LOADED or LOADING, is marked as awaiting the exchange rather than as
                        // a plain waterfall fallback.
                        val resultSource = if (mode == FallbackMode.WATERFALL_AFTER_EXCHANGE &&
                            exchangeFallback.state().let { state ->
                                state == ExchangeFallback.State.NOT_LOADED ||
                                        state == ExchangeFallback.State.LOADING
                            }
                        ) {
                            PlacementRequestResult.ResultSource.WaterfallAwaitingExchange()
                        } else {
                            PlacementRequestResult.ResultSource.WaterfallFallbackSource(reason)
                        }
                        analyticsReporter.reportFallback(
                            it.networkModel,
                            adUnit,
                            mediationRequest,
                            resultSource
                        )
                        FallbackWinner(it, resultSource)
                    }
                } else {
                    Logger.info("PlacementRequest - Waterfall fallback - 'mediation_fallback' flag is false: " +
                        if (currentWaterfallAuditResult.hasMediationFill()) {
                            "discarding TMN fill"
                        } else "no TMN fill to be discarded"
                    )
                    null
                }
            }
            else -> null
        }

        // The time is taken only once a mode wins or the list runs out.
        return if (fallbackWinner != null) {
            FallbackCheck(clockHelper.currentTimeMillis, fallbackWinner.winner, fallbackWinner.resultSource)
        } else {
            evaluateFallback(
                remainingFallbacks.drop(1),
                currentWaterfallAuditResult,
                exchangeFallback,
                reason
            )
        }
    }

    /**
     * Sends one fill or no-fill analytics event for a final outcome, then logs a summary of it.
     * Latency is measured from the mediation request's start time. The tta value sent is the raw
     * config value, 60 by default, not the value multiplied by 1000 that the waterfall uses.
     */
    private fun reportRequestResult(placementRequestResult: PlacementRequestResult) {
        if (placementRequestResult.hasFill()) {
            val now = analyticsReporter.clockHelper.currentTimeMillis
            val latency = now - placementRequestResult.mediationRequest().timeStartedAt
            val event = analyticsReporter.newEvent(
                analyticsReporter.eventDefinitions.definitionFor(EventType.AD_REQUEST_FILL),
                placementRequestResult.adType(),
                placementRequestResult.placementId
            )
            AnalyticsReporter.addRequestResultData(event, placementRequestResult)
            event.instanceData = AnalyticsReporter.instanceDataOf(placementRequestResult.winnerDetails())
            event.sessionData = analyticsReporter.sessionDataProvider.current()
            event.customParams["latency"] = latency
            event.customParams["tta"] = placementRequestResult.adUnit().config.get("tta", 60)
            // Close timestamps are consumed here, so only the first report after a close carries
            // the gap. A stored -123 is reported as 0. Otherwise a close at 10000 ms followed by a
            // report at 25000 ms gives 15000.
            if (placementRequestResult.adType() != Constants.AdType.BANNER) {
                val closedAt = analyticsReporter.fullscreenCloseTracker.closeTimestamps
                    .remove(placementRequestResult.placementId)
                event.customParams["time_since_ad_closed"] = when {
                    closedAt == null -> null
                    closedAt == -123L -> 0L
                    else -> now - closedAt
                }
            }
            event.customParams["fast_first_request"] = placementRequestResult.mediationRequest().isFastFirstRequest
            // The ecpm and fallback fields are added to fill events only when the outcome has a
            // result source.
            placementRequestResult.resultSource()?.let { resultSource ->
                event.customParams["ecpm"] = AnalyticsReporter.ecpmOf(placementRequestResult.winner())
                event.customParams["fallback"] = resultSource.isFallback
                event.customParams["fallback_name"] = resultSource.fallbackName
                event.customParams["fallback_reason"] = resultSource.fallbackReason?.value
            }
            analyticsReporter.eventSender.send(event, false)
        } else {
            val now = analyticsReporter.clockHelper.currentTimeMillis
            val latency = now - placementRequestResult.mediationRequest().timeStartedAt
            val event = analyticsReporter.newEvent(
                analyticsReporter.eventDefinitions.definitionFor(EventType.AD_REQUEST_NO_FILL),
                placementRequestResult.adType(),
                placementRequestResult.placementId
            )
            AnalyticsReporter.addRequestResultData(event, placementRequestResult)
            event.sessionData = analyticsReporter.sessionDataProvider.current()
            event.customParams["latency"] = latency
            event.customParams["tta"] = placementRequestResult.adUnit().config.get("tta", 60)
            if (placementRequestResult.adType() != Constants.AdType.BANNER) {
                val closedAt = analyticsReporter.fullscreenCloseTracker.closeTimestamps
                    .remove(placementRequestResult.placementId)
                event.customParams["time_since_ad_closed"] = when {
                    closedAt == null -> null
                    closedAt == -123L -> 0L
                    else -> now - closedAt
                }
            }
            event.customParams["fast_first_request"] = placementRequestResult.mediationRequest().isFastFirstRequest
            // A no-fill has no result source in the usual case, so the pending fallback source set
            // in onNetworkResult is used, and fallback defaults to false when neither exists.
            val resultSource = placementRequestResult.resultSource() ?: placementRequestResult.fallbackSource()
            event.customParams["fallback"] = resultSource?.isFallback ?: false
            event.customParams["fallback_name"] = resultSource?.fallbackName
            event.customParams["fallback_reason"] = resultSource?.fallbackReason?.value
            analyticsReporter.eventSender.send(event, false)
        }
        Logger.debug { placementRequestResultMessage(placementRequestResult) }
    }

    /**
     * Turns a failed network result into an error that depends on the network's integration type.
     * A successful or null result passes the listener's error through unchanged, and that error
     * may be null too.
     */
    private fun handleAuctionError(result: NetworkResult?, error: Throwable?): Throwable? =
        result?.takeIf { !it.fetchResult.isSuccess }
            ?.let { failedResult ->
                val message = failedResult.fetchResult.fetchFailure?.message ?: "Unknown error"
                // Results with the exchange's integration type are reported as mediation failures
                // and all others as network failures.
                if (failedResult.networkModel.integrationType == NetworkModel.EXCHANGE) {
                    AuctionError.MediationFailure(message)
                } else {
                    AuctionError.NetworkFailure(message)
                }
            }
            ?: error

    /**
     * Pairs a fallback result with the source that gets recorded for it in analytics and in the
     * outcome.
     */
    class FallbackWinner(
        @JvmField val winner: NetworkResult,
        @JvmField val resultSource: PlacementRequestResult.ResultSource
    )

    /**
     * Result of the fallback search. The timestamp becomes the outcome's end time, and both the
     * winner and the source are null when no mode produced a fill.
     */
    class FallbackCheck(
        @JvmField val timestamp: Long,
        @JvmField val winner: NetworkResult?,
        @JvmField val resultSource: PlacementRequestResult.ResultSource?
    )

    companion object {

        /**
         * Formats the merged, price-sorted network results of an audit for the debug log, or
         * writes None when the list is empty.
         */
        private fun waterfallAuditMessage(waterfallAuditResult: WaterfallAuditResult): String {
            val placement = waterfallAuditResult.placement

            val identifier =
                "Requested placement - ${placement.name} (id: ${placement.id}) with ad type - ${placement.adType}"

            return "\n\n" + LogMessages.section(
                identifier,
                """
                    |${LogMessages.requestEntry(waterfallAuditResult.mediationRequest).format()}
                    |
                    |${
                    waterfallAuditResult.networkResults
                        .takeIf { it.isNotEmpty() }
                        ?.let { results ->
                            LogMessages.Entry(
                                "Waterfall results",
                                results.map { LogMessages.networkResultEntry(it) }
                            ).format()
                        }
                        ?: LogMessages.Entry(
                            "Waterfall results",
                            listOf(LogMessages.Entry("None", emptyList()))
                        ).format()
                }
                """.trimMargin()
            )
        }

        /**
         * Formats the final outcome for the debug log: request details, configured fallback mode,
         * total time, winner and source, per-step timings and the marketplace URL.
         */
        private fun placementRequestResultMessage(result: PlacementRequestResult): String {
            val placement = result.placement()

            val identifier =
                "Requested placement - ${placement.name} (id: ${placement.id}) with ad type - ${placement.adType}"

            // A null winner is written as a no-fill line instead of a winner entry.
            val winner = result.winner().let { winnerInfo ->
                when {
                    winnerInfo == null -> "No fill for this request"
                    else -> {
                        val log = LogMessages.networkResultEntry(winnerInfo)
                        val source = LogMessages.Entry(
                            "Source - ${result.resultSource()?.name}",
                            emptyList()
                        )
                        LogMessages.Entry(
                            "Winner",
                            listOf(
                                log, source
                            )
                        ).format() ?: "No fill for this request"
                    }
                }
            }

            val requestInformation = LogMessages.requestEntry(result.mediationRequest()).format()

            // The ad unit's marketplace URL, or a placeholder when it is the dummy ad unit.
            val predictedWinnerInformation = result.adUnit().let { adUnit ->
                StringBuilder()
                    .append("Fyber Marketplace URL:\n\t")
                    .apply {
                        if (adUnit != AdUnit.DUMMY_AD_UNIT) {
                            append(adUnit.marketplaceUrl)
                        } else {
                            append("No URL found")
                        }
                    }
            }
            // listOfNotNull leaves out the timing of any step that did not run, for example the
            // auction when no URL was configured.
            val durationsAuditInformation = LogMessages.Entry(
                "Detailed timings",
                listOfNotNull(
                    result.waterfallAuditResult()?.let {
                        LogMessages.timingsEntry(
                            "Waterfall times",
                            it.startedAt,
                            it.endedAt
                        )
                    },
                    result.auctionResponse()?.let {
                        LogMessages.timingsEntry(
                            "Auction request times",
                            it.startedAt,
                            it.endedAt
                        )
                    },
                    result.exchangeFallback()?.run {
                        auctionResponse()?.let {
                            LogMessages.timingsEntry(
                                "Fallback auction request times",
                                it.startedAt,
                                it.endedAt
                            )
                        }
                    }
                )
            ).format()

            // Shows the ad unit's configured fallback_mode_on_request, WATERFALL when unset.
            // Banners and fallback fill replacer requests may have used other modes.
            val fallbackModeInformation = LogMessages.Entry(
                "Fallback mode",
                listOf(
                    LogMessages.Entry(
                        result.adUnit().config.get(
                            "fallback_mode_on_request",
                            FallbackMode.WATERFALL
                        ).name,
                        emptyList()
                    )
                )
            ).format()

            // Uses the outcome's own start and end times, which can differ from the mediation
            // request's start time used for latency.
            val requestTimings = LogMessages.timingsEntry(
                "Total Request time",
                result.startedAt(),
                result.endedAt()
            ).format()

            return "\n\n" +
                    LogMessages.section(
                        identifier, """
                        |$requestInformation
                        |$fallbackModeInformation
                        |$requestTimings
                        |$winner
                        |
                        |$durationsAuditInformation
                        |
                        |$predictedWinnerInformation
                    """.trimMargin()
                    )
        }
    }
}
