/*
 * Kinds of fetch failure; a TIMEOUT failure counts as giving no response.
 */
package com.fyber.fairbid.ads

enum class RequestFailure { NOT_YET_REQUESTED, TIMEOUT, NO_FILL, ADAPTER_NOT_FOUND, UNKNOWN }
