package com.raltalor.purple.android.commons.network

/**
 * A request that failed for want of a network.
 */
class NetworkException(message: String? = null, cause: Throwable? = null) : Exception(message, cause)
