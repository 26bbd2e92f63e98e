/*
 * Gson model holding two URL template strings, one for the app and one for content.
 */
package com.raltalor.purple.android.config

import com.google.gson.annotations.SerializedName

data class SharingConfig(
    @SerializedName("appUrlTemplate")
    val appUrlTemplate: String,
    @SerializedName("contentUrlTemplate")
    val contentUrlTemplate: String
)
