package com.raltalor.purple.android.content.manager

/**
 * Lazy log message marking the start of initialization.
 */
internal object AndroidStorageManagerInitializeClosure2x1 : () -> String {
    override fun invoke() = "initialize AndroidStorageManager"
}
