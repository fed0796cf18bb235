/*
 * Builds analytics events and posts them as JSON. AnalyticsReporter stamps each event with the
 * clock's time and fills in request, ad unit and session data. It then lets the caller add its own
 * data and hands the event to EventSender, which posts it on its executor to the configured events
 * URL. Event types map to ids and lowercase names through EventDefinitions. The companion's
 * helpers turn requests, results and network models into the maps that events carry.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Http
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.mediation.NetworkResult
import com.fyber.fairbid.mediation.config.Configuration
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.request.MediationRequest
import org.json.JSONObject
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ExecutorService

/**
 * Each id is sent as "event_id", and EventDefinitions pairs it with the lowercased constant name,
 * so FAST_FIRST_REQUEST becomes 1005 and "fast_first_request".
 */
enum class EventType(val id: Int) {
    AD_REQUEST_FILL(1001),
    AD_REQUEST_NO_FILL(1002),
    FILL_COOLDOWN(1003),
    AUCTION_FAILURE_MARKETPLACE_DISABLED(1004),
    FAST_FIRST_REQUEST(1005),
    WATERFALL_STARTED(1006),
    INSTANCE_FETCH_TIMEOUT(1007),
    FALLBACK(1008)
}

class EventDefinition(val id: Int, val name: String)

class EventDefinitions {
    /**
     * A new definition is made on each call; nothing is cached.
     */
    fun definitionFor(eventType: EventType) = EventDefinition(eventType.id, eventType.name.lowercase())
}

/** One analytics event; the data parts are set by whoever reports it. */
class Event(val definition: EventDefinition, val adType: Constants.AdType, val placementId: Int, val timestamp: Long) {
    val customParams = mutableMapOf<String, Any?>()
    var sessionData: Map<String, Any?>? = null
    var instanceData: Map<String, Any?>? = null
    var requestData: Map<String, Any?>? = null
    var adUnitData: AdUnitInfo? = null

    /**
     * org.json's put with a null value removes the key. Data parts that were never set, and a
     * missing ad unit, are therefore left out of the JSON instead of being written as null.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("event_id", definition.id)
        .put("name", definition.name)
        .put("ad_type", adType.name)
        .put("placement_id", placementId)
        .put("timestamp", timestamp)
        .put("custom", JSONObject(customParams))
        .put("session", sessionData?.let { JSONObject(it) })
        .put("instance", instanceData?.let { JSONObject(it) })
        .put("request", requestData?.let { JSONObject(it) })
        .put("ad_unit_id", adUnitData?.adUnitId)
}

class SessionDataProvider(private val clockHelper: Utils.ClockHelper) {
    /**
     * There is one id per provider instance, so every event from the same provider carries the
     * same session id.
     */
    private val sessionId = UUID.randomUUID().toString()
    private val startedAt = clockHelper.currentTimeMillis

    /**
     * Duration is in milliseconds since this provider was built: a provider built at 10000 and
     * asked at 25000 reports 15000.
     */
    fun current(): Map<String, Any?> = mapOf("session_id" to sessionId, "duration" to clockHelper.currentTimeMillis - startedAt)
}

/** Posts events as JSON to the "events_url" of the SDK configuration. */
class EventSender(private val sdkConfiguration: Configuration, private val executorService: ExecutorService) {
    fun send(event: Event, immediately: Boolean) {
        // With immediately set, the post runs on the caller's thread and blocks it; otherwise it
        // is queued on the executor.
        if (immediately) post(event) else executorService.execute { post(event) }
    }

    private fun post(event: Event) {
        val url = sdkConfiguration.get("events_url", "")
        // The URL is read at send time, so while the configuration has no "events_url", every
        // event is dropped with only a debug log.
        if (url.isEmpty()) {
            Logger.debug("EventSender - no events url, ${event.definition.name} is not sent")
            return
        }
        try {
            Http.postJson(url, event.toJson(), 5000)
        } catch (error: IOException) {
            Logger.error("EventSender - could not send ${event.definition.name}", error)
        }
    }
}

class AnalyticsReporter(
    val clockHelper: Utils.ClockHelper,
    val eventSender: EventSender,
    val sessionDataProvider: SessionDataProvider,
    val fullscreenCloseTracker: FullscreenCloseTracker
) {
    val eventDefinitions = EventDefinitions()

    fun newEvent(definition: EventDefinition, adType: Constants.AdType, placementId: Int) =
        Event(definition, adType, placementId, clockHelper.currentTimeMillis)

    fun reportFastFirstRequest(mediationRequest: MediationRequest, adUnitId: Int) =
        report(EventType.FAST_FIRST_REQUEST, mediationRequest, adUnitId) {}

    fun reportWaterfallStarted(mediationRequest: MediationRequest, adUnitId: Int) =
        report(EventType.WATERFALL_STARTED, mediationRequest, adUnitId) {}

    /**
     * No ad unit id is passed, so this event has no "ad_unit_id". The metadata is added after
     * "duration", so a "duration" key in the metadata replaces the measured value.
     */
    fun reportInstanceTimeout(mediationRequest: MediationRequest, networkModel: NetworkModel, duration: Long, metadata: Map<String, Any?>) =
        report(EventType.INSTANCE_FETCH_TIMEOUT, mediationRequest, null) { event ->
            event.instanceData = instanceDataOf(networkModel)
            event.customParams["duration"] = duration
            event.customParams.putAll(metadata)
        }

    fun reportFallback(networkModel: NetworkModel, adUnit: AdUnit, mediationRequest: MediationRequest, resultSource: PlacementRequestResult.ResultSource) =
        report(EventType.FALLBACK, mediationRequest, adUnit.id) { event ->
            event.instanceData = instanceDataOf(networkModel)
            event.customParams["fallback_name"] = resultSource.fallbackName
            // This is null when the source has no reason, as with WaterfallAwaitingExchange, and
            // the key is then dropped from the JSON.
            event.customParams["fallback_reason"] = resultSource.fallbackReason?.value
        }

    /**
     * The common data is set before addData runs, so the callers' lambdas can overwrite any of it.
     * Every event goes out through the executor, never immediately.
     */
    private fun report(eventType: EventType, mediationRequest: MediationRequest, adUnitId: Int?, addData: (Event) -> Unit) {
        val event = newEvent(eventDefinitions.definitionFor(eventType), mediationRequest.adType, mediationRequest.placementId)
        event.requestData = requestDataOf(mediationRequest)
        event.adUnitData = adUnitId?.let { AdUnitInfo(it) }
        event.sessionData = sessionDataProvider.current()
        addData(event)
        eventSender.send(event, false)
    }

    companion object {
        /**
         * Used for events built with newEvent elsewhere; it takes the request and ad unit data
         * from a finished result.
         */
        fun addRequestResultData(event: Event, result: PlacementRequestResult) {
            event.requestData = requestDataOf(result.mediationRequest())
            event.adUnitData = AdUnitInfo(result.adUnit().id)
        }

        /**
         * A null model gives null, which leaves "instance" out of the event JSON.
         */
        fun instanceDataOf(networkModel: NetworkModel?): Map<String, Any?>? = networkModel?.let {
            mapOf("network" to it.name, "instance_id" to it.instanceId, "pricing_value" to it.pricingValue)
        }

        fun ecpmOf(winner: NetworkResult?): Double? = winner?.cpm

        fun requestDataOf(mediationRequest: MediationRequest): Map<String, Any?> =
            mapOf("request_id" to mediationRequest.requestId, "started_at" to mediationRequest.timeStartedAt)
    }
}
