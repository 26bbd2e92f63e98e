/*
 * Makes a new AndroidStorageManager.MediaMountReceiver on each call; no instance is kept.
 */
package com.raltalor.purple.android.content.manager

internal object MediaMountReceiverFactory : () -> AndroidStorageManager.MediaMountReceiver {
    override fun invoke() = AndroidStorageManager.MediaMountReceiver()
}
