/*
 * Checks the order in which PurpleDeviceIdManager picks a device id, and that metadata from
 * several sources is merged. A valid ANDROID_ID from Settings.Secure wins. Otherwise the id stored
 * under DEVICE_ID in PersistentDataService is used. Otherwise a new random 16-digit hex id is
 * made, stored and returned again by a later manager. Each test sets ANDROID_ID first.
 */
package com.raltalor.purple.android.core

import android.app.Application
import android.provider.Settings
import com.raltalor.purple.android.config.AppConfigProvider
import device.LocaleProvider
import keys.PersistentDataKeys
import kotlinx.coroutines.runBlocking
import metadata.MetadataManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import persistence.PersistentDataService

@RunWith(RobolectricTestRunner::class)
class PurpleDeviceIdManagerTest {
    private val application: Application = RuntimeEnvironment.getApplication()
    private val storage = PersistentDataService(application)
    private val metadataManager = MetadataManager()

    /**
     * Writes the value into Robolectric's secure settings, where the manager reads it.
     */
    private fun androidId(id: String?) = Settings.Secure.putString(application.contentResolver, Settings.Secure.ANDROID_ID, id)

    private fun newManager() = PurpleDeviceIdManager(application, storage, metadataManager)

    @Test
    fun androidIdWinsWhenValid() {
        androidId("0123456789abcdef")
        storage.putString(PersistentDataKeys.DEVICE_ID, "stored-device-id-1")
        assertEquals("0123456789abcdef", newManager().getDeviceId())
    }

    @Test
    fun storedIdWhenAndroidIdIsInvalid() {
        // Too short an ANDROID_ID is not used, so the stored id is returned.
        androidId("short")
        storage.putString(PersistentDataKeys.DEVICE_ID, "stored-device-id-1")
        assertEquals("stored-device-id-1", newManager().getDeviceId())
    }

    @Test
    fun newRandomIdIsStoredAndKept() {
        // This ANDROID_ID is not used, and since nothing is stored, a random id is made.
        androidId("9774d56d682e549c")
        val id = newManager().getDeviceId()
        assertTrue(id, id.matches(Regex("[0-9a-f]{16}")))
        // A second manager over the same storage returns the same id, so the first one stored it.
        assertEquals(id, newManager().getDeviceId())
    }

    @Test
    fun metadataOfAllListenersIsMerged() {
        androidId("0123456789abcdef")
        // The provider is only built so that it shares metadataManager, and its app_id then
        // appears in the merged metadata.
        AppConfigProvider(application, LocaleProvider(application), metadataManager)
        runBlocking { newManager().init() }
        val metadata = metadataManager.getMetadata()
        assertEquals("0123456789abcdef", metadata["device_id"])
        assertEquals("com.raltalor.purple.kiosk", metadata["app_id"])
    }
}
