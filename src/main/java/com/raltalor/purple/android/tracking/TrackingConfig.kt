/*
 * Holds tracking settings for each service, keyed by string. The factory stores the caller's map
 * itself, and the nested token lets Gson read such a map.
 */
package com.raltalor.purple.android.tracking

import com.google.gson.reflect.TypeToken

/**
 * Models the configs of the tracking services.
 */
data class TrackingConfig(
  var trackingServiceConfigs: MutableMap<String, TrackingServiceConfig> = LinkedHashMap()
) {

  companion object {
    fun create(configs: MutableMap<String, TrackingServiceConfig>): TrackingConfig {
      val trackingConfig = TrackingConfig()
      trackingConfig.trackingServiceConfigs = configs
      return trackingConfig
    }
  }

  /**
   * The subclass keeps the generic HashMap type at runtime, which Gson needs to build a map of
   * service configs.
   */
  class TrackingConfigTypeToken : TypeToken<HashMap<String, TrackingServiceConfig>>()
}
