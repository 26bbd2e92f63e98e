package com.raltalor.purple.android.core

import persistence.PersistentDataService
import device.DeviceIdProvider
import android.app.Application
import android.provider.Settings
import metadata.MetadataManager
import keys.PersistentDataKeys
import java.math.BigInteger
import java.security.SecureRandom

/**
 * A device ID provider that uses the [Settings.Secure.ANDROID_ID] (if available / valid) or generates a random
 * id (persisted via [PersistentDataService]), if [Settings.Secure.ANDROID_ID] is `null`, has a length lower than 15
 * or is the well-know buggy androidId: 9774d56d682e549c.
 */
internal class PurpleDeviceIdManager(
    private val application: Application,
    private val persistentDataService: PersistentDataService,
    private val metadataManager: MetadataManager
) : DeviceIdProvider, MetadataManager.MetadataListener {

    private val _deviceId: String by lazy {
        var deviceId: String? = Settings.Secure.getString(application.contentResolver, Settings.Secure.ANDROID_ID)
        // ANDROID_ID wins over any stored value; the stored ID is consulted only when ANDROID_ID
        // fails the check, and a new one is generated and persisted only when both fail.
        if (deviceId.isInvalidId()) {
            deviceId = readStoredId()
            if (deviceId.isInvalidId()) {
                deviceId = generateRandomId()
                storeId(deviceId)
            }
        }
        // Non-null here, because every path ends with an ID that passed the check or a freshly
        // generated one.
        deviceId!!
    }

    override fun getDeviceId(): String {
        return _deviceId
    }

    override suspend fun init() {
        metadataManager.addMetadataListener(this)
    }

    override fun getMetadata(): Map<String, String> {
        return mapOf(Pair("device_id", getDeviceId()))
    }

    private fun CharSequence?.isInvalidId(): Boolean {
        // Null is tested first, so the length check never runs on null.
        return this == null || "9774d56d682e549c" == this || this.length < 15
    }

    private fun generateRandomId(): String {
        // 64 random bits shown as 16 hex digits, leading zeros kept, so the id passes the check.
        return BigInteger(64, SecureRandom()).toString(16).padStart(16, '0')
    }

    private fun readStoredId(): String? {
        return persistentDataService.getString(PersistentDataKeys.DEVICE_ID, null)
    }

    private fun storeId(deviceId: String) {
        persistentDataService.putString(PersistentDataKeys.DEVICE_ID, deviceId)
    }
}
