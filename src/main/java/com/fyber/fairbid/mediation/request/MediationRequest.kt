/*
 * Describes one ad request for a placement and gives it an id from a counter shared by every
 * request in the process.
 */
package com.fyber.fairbid.mediation.request

import com.fyber.fairbid.internal.Constants
import java.util.concurrent.atomic.AtomicInteger

class MediationRequest(
    val adType: Constants.AdType,
    val placementId: Int,
    val timeStartedAt: Long,
    val isTestSuiteRequest: Boolean = false,
    val isFallbackFillReplacer: Boolean = false,
    val isFastFirstRequest: Boolean = false
) {
    /**
     * The first request created gets 1, the next 2, and so on; incrementAndGet keeps the ids
     * distinct across threads.
     */
    val requestId: Int = nextRequestId.incrementAndGet()

    companion object {
        private val nextRequestId = AtomicInteger()
    }
}
