/*
 * Builds an "EMIT:" log message from a storage change only when invoked.
 */
package com.raltalor.purple.android.content.manager

import app.content.StorageMonitor

internal class EmitLog(private val change: StorageMonitor.StorageChange) : () -> String {
    override fun invoke() = "EMIT: $change"
}
