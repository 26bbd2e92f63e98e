package com.raltalor.purple.android.tracking

import com.google.gson.annotations.SerializedName

/**
 * Models the configuration of an SDK event.
 */
data class EventConfig(

    /**
     * Whether the event is enabled or not.
     */
    @SerializedName("enabled")
    var enabled: Boolean? = null,

    /**
     * A map containing the name of the event templates required by the SDK to track a particular
     * event as well as their value.
     */
    @SerializedName("templates")
    var templates: MutableMap<String, String> = LinkedHashMap(),

    /**
     * A map containing the name and values of the event parameters required by the SDK to track a
     * particular event.
     */
    @SerializedName("parameters")
    var parameters: MutableMap<String, String> = LinkedHashMap()
) {
  /**
   * Empty companion, kept so extension functions can be declared on EventConfig.Companion.
   */
  companion object
}
