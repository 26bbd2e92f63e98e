package com.raltalor.purple.android.content.manager

/**
 * Lazy log message marking that initialization finished.
 */
internal object AndroidStorageManagerInitializeClosure2x2 : () -> String {
    override fun invoke() = "initialize AndroidStorageManager done"
}
