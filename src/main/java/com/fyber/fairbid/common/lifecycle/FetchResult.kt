/*
 * Records when a fetch ended and, for a failure, its type and message; Factory stamps each result
 * with the clock's current time.
 */
package com.fyber.fairbid.common.lifecycle

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.internal.Utils

/** The outcome of one fetch: a fill when there is no failure. */
class FetchResult(val timestamp: Long, val fetchFailure: FetchFailure? = null) {
    val isSuccess: Boolean
        get() = fetchFailure == null

    data class FetchFailure(val errorType: RequestFailure, val message: String)

    class Factory(private val clockHelper: Utils.ClockHelper) {
        /**
         * A getter, so each read builds a new result stamped with the time of that read.
         */
        val timeout: FetchResult
            get() = failure(RequestFailure.TIMEOUT, "The fetch timed out")

        val notYetRequested: FetchResult
            get() = failure(RequestFailure.NOT_YET_REQUESTED, "Not requested yet")

        fun success() = FetchResult(clockHelper.currentTimeMillis)

        fun failure(errorType: RequestFailure, message: String) =
            FetchResult(clockHelper.currentTimeMillis, FetchFailure(errorType, message))
    }
}
