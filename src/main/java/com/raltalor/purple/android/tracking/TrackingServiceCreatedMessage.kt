/*
 * When invoked, gives the log line naming a created service's runtime class and its versionInfo.
 */
package com.raltalor.purple.android.tracking

internal class TrackingServiceCreatedMessage(private val service: TrackingService) : () -> Any {
    override fun invoke() =
        "Created tracking service '${service::class.java.simpleName}' with version '${service.versionInfo}'"
}
