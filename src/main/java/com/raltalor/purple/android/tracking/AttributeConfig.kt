package com.raltalor.purple.android.tracking

import com.google.gson.annotations.SerializedName

/**
 * Models the configuration of an SDK's attribute.
 */
data class AttributeConfig(

    /**
     * Whether the attribute is enabled or not.
     */
    @SerializedName("enabled")
    var enabled: Boolean? = null,

    /**
     * A map containing the name of the attribute templates required by the SDK to set a particular
     * attribute as well as their value.
     */
    @SerializedName("templates")
    var templates: MutableMap<String, String> = LinkedHashMap(),

    /**
     * A map containing the name and values of the attribute parameters required by the SDK to set
     * a particular attribute.
     */
    @SerializedName("parameters")
    var parameters: MutableMap<String, String> = LinkedHashMap()
) {
  /**
   * Empty companion, kept so extension functions can be declared on AttributeConfig.Companion.
   */
  companion object
}
