/*
 * Fixed log message marking that storage manager initialization has finished.
 */
package com.raltalor.purple.android.content.manager

internal object StorageManagerInitializedMessage : () -> String {
    override fun invoke() = "initialize AndroidStorageManager done"
}
