// Stand-ins for the third-party ad networks' SDKs that the app integrates: each fills or does not
// fill per instance id as configured; an instance that is not configured never answers.
package adnetworks

import com.fyber.fairbid.NonTraditionalAdapter
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.mediation.adapter.NetworkAdapter
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.pmn.ProgrammaticNetworkAdapter
import com.fyber.fairbid.mediation.request.MediationRequest
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

open class StandInNetworkAdapter(
    override val canonicalName: String,
    private val fills: Map<String, Boolean>,
    private val latencyMillis: Long = 0
) : NetworkAdapter {
    override fun fetch(networkModel: NetworkModel, fetchResultFactory: FetchResult.Factory, markup: String?): SettableFuture<FetchResult> {
        val fetch = SettableFuture.create<FetchResult>()
        val fill = fills[networkModel.instanceId] ?: return fetch
        answer(fetch) {
            if (fill) fetchResultFactory.success() else fetchResultFactory.failure(RequestFailure.NO_FILL, "No fill")
        }
        return fetch
    }

    protected fun <T> answer(future: SettableFuture<T>, value: () -> T) {
        if (latencyMillis == 0L) future.set(value())
        else CompletableFuture.delayedExecutor(latencyMillis, TimeUnit.MILLISECONDS).execute { future.set(value()) }
    }
}

/** Bids with a token that carries its price. */
class StandInProgrammaticAdapter(
    canonicalName: String,
    fills: Map<String, Boolean>,
    private val bids: Map<String, Double>
) : StandInNetworkAdapter(canonicalName, fills), ProgrammaticNetworkAdapter {
    override fun programmaticToken(networkModel: NetworkModel, mediationRequest: MediationRequest): SettableFuture<String> {
        val token = SettableFuture.create<String>()
        bids[networkModel.instanceId]?.let { bid -> answer(token) { bid.toString() } }
        return token
    }
}

/** Predicts its price per instance. */
class StandInNonTraditionalAdapter(
    canonicalName: String,
    fills: Map<String, Boolean>,
    private val predictedCpms: Map<String, Double>,
    latencyMillis: Long = 0
) : StandInNetworkAdapter(canonicalName, fills, latencyMillis), NonTraditionalAdapter {
    override val marketingName = "$canonicalName Network"

    override fun predictedCpm(adType: Constants.AdType, instanceId: String) = predictedCpms[instanceId]

    override fun pricingValue(adType: Constants.AdType, instanceId: String) = predictedCpms[instanceId]
}
