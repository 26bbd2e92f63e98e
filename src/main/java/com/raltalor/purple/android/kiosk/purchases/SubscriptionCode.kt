/*
 * Pairs a subscription code with a creation time in epoch milliseconds, defaulting to construction
 * time.
 */
package com.raltalor.purple.android.kiosk.purchases

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SubscriptionCode(
    @Json(name = "code") val code: String,
    @Json(name = "time") val time: Long = System.currentTimeMillis(),
)
