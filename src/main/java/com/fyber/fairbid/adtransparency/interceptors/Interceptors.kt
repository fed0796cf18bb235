/*
 * Routes metadata requests for shown ads to the interceptor registered for each network.
 * MetadataStore keeps one AbstractInterceptor per network name. getMetadataForInstance gives the
 * interceptor a wrapper callback that lets only the first of its answer or a scheduled timeout
 * reach the caller.
 */
package com.fyber.fairbid.adtransparency.interceptors

import com.fyber.fairbid.adtransparency.common.MissingMetadataException
import com.fyber.fairbid.internal.Constants
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/** Reads the metadata of the ads that one network shows. */
abstract class AbstractInterceptor {
    abstract val network: String
    abstract val wasInjected: Boolean

    abstract fun getMetadataForInstanceInternal(adType: Constants.AdType, instanceId: String, callback: MetadataStore.MetadataCallback)

    abstract fun storeMetadataForInstance(adType: Constants.AdType, instanceId: String, metaData: String?)
}

class MetadataReport(val creativeId: String?, val metadata: String)

/** Asks the interceptor of a network for an instance's metadata and answers the callback once. */
class MetadataStore(private val executorService: ScheduledExecutorService, private val timeoutMillis: Long) {
    private val interceptors = ConcurrentHashMap<String, AbstractInterceptor>()

    interface MetadataCallback {
        fun onSuccess(report: MetadataReport)
        fun onError(error: MissingMetadataException)
    }

    /**
     * Keyed by the interceptor's network, so registering another interceptor for the same network
     * replaces the first.
     */
    fun register(interceptor: AbstractInterceptor) {
        interceptors[interceptor.network] = interceptor
    }

    fun getMetadataForInstance(network: String, adType: Constants.AdType, instanceId: String, callback: MetadataCallback) {
        // If the interceptor is missing or reports wasInjected false, the call fails at once on
        // the caller's thread and no timer is scheduled.
        val interceptor = interceptors[network]?.takeIf { it.wasInjected }
            ?: return callback.onError(MissingMetadataException("No interceptor for $network"))
        // Whichever of success, error or timeout sets this first is the only answer passed on;
        // later ones are dropped.
        val answered = AtomicBoolean(false)
        val answerOnce = object : MetadataCallback {
            override fun onSuccess(report: MetadataReport) {
                if (answered.compareAndSet(false, true)) callback.onSuccess(report)
            }

            override fun onError(error: MissingMetadataException) {
                if (answered.compareAndSet(false, true)) callback.onError(error)
            }
        }
        // Scheduled before the interceptor is asked, so an answer given synchronously still comes
        // first. The timer is not cancelled, and when it fires after an answer its error is
        // discarded.
        executorService.schedule({
            answerOnce.onError(MissingMetadataException("No metadata for $instanceId within $timeoutMillis ms"))
        }, timeoutMillis, TimeUnit.MILLISECONDS)
        interceptor.getMetadataForInstanceInternal(adType, instanceId, answerOnce)
    }
}
