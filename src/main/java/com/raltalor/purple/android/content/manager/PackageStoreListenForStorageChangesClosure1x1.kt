package com.raltalor.purple.android.content.manager

import storage.StorageObserver

/**
 * Lazy log message: the change text is built only when the closure is invoked.
 */
internal class PackageStoreListenForStorageChangesClosure1x1(private val change: StorageObserver.StorageChange) : () -> Any? {

    override fun invoke(): Any = "Change: $change"
}
