/*
 * Rejection message used when purchase's consumeOptions has no contentIds.
 */
package com.raltalor.purple.android.ui.web.store

internal object MissingConsumeContentIdsMessage : () -> String {
    override fun invoke(): String = "No contentIds provided"
}
