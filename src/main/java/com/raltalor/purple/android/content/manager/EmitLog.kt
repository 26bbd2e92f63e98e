package com.raltalor.purple.android.content.manager

import storage.StorageEvents

/**
 * Lazy log message for each storage change that is emitted.
 */
internal class EmitLog(private val change: StorageEvents.StorageChange) : () -> String {
    override fun invoke() = "EMIT: $change"
}
