/*
 * An exception for absent ad metadata, with one shared instance for an ad that was not
 * intercepted.
 */
package com.fyber.fairbid.adtransparency.common

class MissingMetadataException(message: String) : Exception(message) {
    companion object {
        @JvmField
        val adNotInterceptedException = MissingMetadataException("The ad was not intercepted")
    }
}
