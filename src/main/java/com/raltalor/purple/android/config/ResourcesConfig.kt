package com.raltalor.purple.android.config

import com.google.gson.annotations.SerializedName as c_2

/**
 * Location of the resources plus their lastModified value, read as a Long.
 */
data class ResourcesConfig(
    @c_2("url")
    val url: String,
    @c_2("lastModified")
    val lastModified: Long
)
