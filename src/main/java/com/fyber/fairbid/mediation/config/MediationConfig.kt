package com.fyber.fairbid.mediation.config

/** Settings as the SDK receives them: a map whose values are read with a default. */
class Configuration(val values: Map<String, Any?> = emptyMap()) {
    /**
     * The unchecked cast is erased, so a value of the wrong type throws at the caller's use;
     * absent or null gives the default.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> get(key: String, default: T): T = values[key] as T? ?: default
}

class MediationConfig(val sdkConfiguration: Configuration, val exchangeData: Configuration)
