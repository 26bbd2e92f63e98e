package com.raltalor.purple.android.tracking

import com.google.gson.annotations.SerializedName

/**
 * Models the config of one tracking service: its events and attributes by key.
 */
data class TrackingServiceConfig(
    @SerializedName("events")
    var events: MutableMap<String, EventConfig> = LinkedHashMap(),

    @SerializedName("attributes")
    var attributes: MutableMap<String, AttributeConfig> = LinkedHashMap()
)
