package keys

/**
 * Keys of the values kept by persistence.PersistentDataService.
 */
object PersistentDataKeys {
    /**
     * Renaming a key loses the value stored under the old name.
     */
    const val DEVICE_ID = "device_id"
    const val ENTITLEMENT_TOKEN = "entitlement_token"
    const val SUBSCRIPTION_CODES = "subscription_codes"
}
