package keys

/**
 * Keys of the values kept by persistence.PersistentDataService.
 */
object PersistentDataKeys {
    const val DEVICE_ID = "device_id"
}
