/*
 * Names networks by the canonical names that adapters and interceptors are looked up under.
 */
package com.fyber.fairbid.mediation

enum class Network(val canonicalName: String) {
    FYBERMARKETPLACE("Marketplace"),
    ADMOB("AdMob")
}
