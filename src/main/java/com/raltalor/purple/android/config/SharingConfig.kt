package com.raltalor.purple.android.config

import com.google.gson.annotations.SerializedName as c_2

/**
 * URL templates used when sharing the app or a content item.
 */
data class SharingConfig(
    @c_2("appUrlTemplate")
    val appUrlTemplate: String,
    @c_2("contentUrlTemplate")
    val contentUrlTemplate: String
)
