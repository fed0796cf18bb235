/*
 * Formats debug log text. An Entry tree prints one line per entry, with each level indented by one
 * more tab, and section frames a block between rules of '='.
 */
package com.fyber.fairbid

import com.fyber.fairbid.mediation.NetworkResult
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.request.MediationRequest

/** Builds the indented blocks of the debug log. */
object LogMessages {
    class Entry(val name: String, val children: List<Entry>) {
        fun format(): String = format(0)

        /**
         * For example, A with child B, which has child C, gives "A\n\tB\n\t\tC".
         */
        private fun format(depth: Int): String =
            "\t".repeat(depth) + name + children.joinToString("") { "\n" + it.format(depth + 1) }
    }

    fun section(title: String, body: String): String {
        // The rule is as long as "=== title ===", which is the title length plus 8, so 15 for
        // "Auction".
        val rule = "=".repeat(title.length + 8)
        return "$rule\n=== $title ===\n$rule\n$body\n$rule"
    }

    fun requestEntry(mediationRequest: MediationRequest) = Entry(
        "Request id: ${mediationRequest.requestId}",
        listOf(
            Entry("ad type: ${mediationRequest.adType}", emptyList()),
            Entry("fast first request: ${mediationRequest.isFastFirstRequest}", emptyList())
        )
    )

    /**
     * A null fetchFailure is shown as "Fill".
     */
    fun networkResultEntry(networkResult: NetworkResult) = Entry(
        "Network name: ${networkResult.networkModel.name}",
        listOf(
            Entry("instance id: ${networkResult.networkModel.instanceId}", emptyList()),
            Entry("pricing value: ${networkResult.pricingValue}", emptyList()),
            Entry("fetch result: ${networkResult.fetchResult.fetchFailure ?: "Fill"}", emptyList())
        )
    )

    /**
     * Duration is endedAt minus startedAt, so 200 and 950 give 750 ms.
     */
    fun timingsEntry(title: String, startedAt: Long, endedAt: Long) = Entry(
        title,
        listOf(
            Entry("started at: $startedAt", emptyList()),
            Entry("ended at: $endedAt", emptyList()),
            Entry("duration: ${endedAt - startedAt} ms", emptyList())
        )
    )
}

object NetworkLogs {
    /**
     * A null or empty list prints a single "None" child, and programmatic adds a suffix to every
     * line.
     */
    fun describe(title: String, networkModels: List<NetworkModel>?, programmatic: Boolean): String = LogMessages.Entry(
        title,
        networkModels.orEmpty().map {
            LogMessages.Entry("${it.name} - instance id: ${it.instanceId}${if (programmatic) " (programmatic)" else ""}", emptyList())
        }.ifEmpty { listOf(LogMessages.Entry("None", emptyList())) }
    ).format()
}
