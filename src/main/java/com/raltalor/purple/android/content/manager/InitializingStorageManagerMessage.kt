/*
 * Fixed log message that marks the start of storage manager initialization.
 */
package com.raltalor.purple.android.content.manager

internal object InitializingStorageManagerMessage : () -> String {
    override fun invoke() = "initialize AndroidStorageManager"
}
