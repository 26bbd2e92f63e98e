package com.raltalor.purple.android.tracking

/**
 * Lazy log message recording a removeUserAttribute call and its key.
 */
internal class PurpleTrackingManagerRemoveUserAttributeClosure2(private val key: String) : () -> Any {
    override fun invoke() = "removeUserAttribute[key=$key]"
}
