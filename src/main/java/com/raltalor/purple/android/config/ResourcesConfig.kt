/*
 * Gson model for a resource location URL and its lastModified value.
 */
package com.raltalor.purple.android.config

import com.google.gson.annotations.SerializedName

data class ResourcesConfig(
    @SerializedName("url")
    val url: String,
    @SerializedName("lastModified")
    val lastModified: Long
)
