/*
 * Checks how the content manager lists storages and turns media broadcasts into storage changes.
 * ContentFixture marks the external files folder as mounted, so initialize finds both an internal
 * and an external storage. The test then sends eject and mount broadcasts for that folder and
 * reads the availability and events that follow.
 */
package com.raltalor.purple.android.content.manager

import android.content.Intent
import android.net.Uri
import android.os.Looper
import java.io.File
import app.content.StorageMonitor.StorageChange
import com.raltalor.purple.android.content.manager.database.StorageType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StorageTest : ContentFixture() {

    @Test
    fun listsInternalAndMountedExternalStoragesAndTurnsEjectAndMountIntoChanges() = runBlocking {
        manager.initialize()

        val storages = manager.listStorages()
        assertEquals(listOf(StorageType.INTERNAL, StorageType.EXTERNAL), storages.map { it.type })
        // The internal storage has the id "internal", and the external one is identified by its
        // path.
        assertEquals(listOf("internal", sdCard.path), storages.map { it.id })
        // Each storage reports free space no larger than its total space, and a path to an
        // existing folder.
        assertTrue(storages.all { it.totalSpace >= it.freeSpace && File(it.path).isDirectory })
        val external = storages[1]
        assertEquals(storages, manager.listStorageOptions())

        // Collection starts before the eject, so both changes are captured.
        val changes = async(Dispatchers.Unconfined) { manager.observeEvents().take(2).toList() }
        context.sendBroadcast(Intent(Intent.ACTION_MEDIA_EJECT, Uri.fromFile(sdCard)))
        // Running the main looper delivers the broadcast to its receiver before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(manager.isStorageAvailable(external))
        // An ejected storage stays in listStorages but drops out of the storage options.
        assertEquals(listOf(storages[0]), manager.listStorageOptions())
        assertEquals(storages, manager.listStorages())

        context.sendBroadcast(Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(sdCard)))
        shadowOf(Looper.getMainLooper()).idle()
        val (removed, added) = changes.await()
        assertEquals(StorageChange.Removed(external), removed)
        // Only the id is compared for the added storage.
        assertTrue(added is StorageChange.Added && added.storage.id == external.id)
        assertTrue(manager.isStorageAvailable(external))
    }
}
