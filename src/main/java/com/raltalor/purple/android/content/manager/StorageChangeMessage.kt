/*
 * Log message for one storage change, shown through the change's string form.
 */
package com.raltalor.purple.android.content.manager

import app.content.StorageMonitor

internal class StorageChangeMessage(private val change: StorageMonitor.StorageChange) : () -> Any {

    override fun invoke(): Any = "Change: $change"
}
