/*
 * Holds shared helpers: ad types, logging under one tag, a per-ad-type settings lookup, a
 * replaceable service context, a clock and a JSON POST over HttpURLConnection.
 */
package com.fyber.fairbid.internal

import android.util.Log
import com.fyber.fairbid.ServiceContext
import com.fyber.fairbid.mediation.config.Configuration
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

class Constants {
    enum class AdType { BANNER, INTERSTITIAL, REWARDED, UNKNOWN }
}

object Logger {
    private const val TAG = "MediationSdk"

    fun debug(message: String) {
        Log.d(TAG, message)
    }

    // The message is only built when debug logging is on.
    fun debug(message: () -> String) {
        if (Log.isLoggable(TAG, Log.DEBUG)) debug(message())
    }

    fun info(message: String) {
        Log.i(TAG, message)
    }

    fun error(message: String, error: Throwable? = null) {
        Log.e(TAG, message, error)
    }
}

/** The auction settings of one ad type: the SDK configuration's section named after the ad type. */
object AuctionSettings {
    /**
     * Example: INTERSTITIAL reads the "interstitial" section, and a missing section gives an empty
     * Configuration. Locale.ENGLISH keeps the lowercasing the same on every device locale.
     */
    fun forAdType(adType: Constants.AdType, sdkConfiguration: Configuration): Configuration =
        sdkConfiguration.get(adType.name.lowercase(Locale.ENGLISH), Configuration())
}

object ServiceLocator {
    /**
     * A var, so the service context can be replaced at run time and every later reader sees the
     * new one.
     */
    @JvmStatic
    var components = ServiceContext()
}

class Utils {
    /**
     * Open so a subclass can return a controlled time; FetchResult.Factory and
     * NonTraditionalRequest read the time through it.
     */
    open class ClockHelper {
        open val currentTimeMillis: Long
            get() = System.currentTimeMillis()
    }
}

class TrackingIdsUtils

object Http {
    /** POSTs the JSON body and returns the answer's body; an HTTP error status throws. */
    fun postJson(url: String, body: JSONObject, timeoutMillis: Int): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            // The limit applies separately to connecting and to each read, so one call can take
            // longer than timeoutMillis in total.
            connection.connectTimeout = timeoutMillis
            connection.readTimeout = timeoutMillis
            connection.setRequestProperty("Content-Type", "application/json")
            // Encoded with Kotlin's default UTF-8 charset.
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            // Any status outside 200..299, such as 404, throws before the body is read.
            if (connection.responseCode !in 200..299) throw IOException("HTTP ${connection.responseCode} from $url")
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            // Runs after success and after every throw, releasing the connection.
            connection.disconnect()
        }
    }
}
