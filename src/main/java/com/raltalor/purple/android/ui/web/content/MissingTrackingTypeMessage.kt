/*
 * Rejection message used when open's tracking.type is null or blank.
 */
package com.raltalor.purple.android.ui.web.content

internal object MissingTrackingTypeMessage : () -> String {
    override fun invoke(): String = "No valid tracking.type provided"
}
