package device

/**
 * Gives the id that identifies this device to the servers.
 */
interface DeviceIdProvider {
    fun getDeviceId(): String

    /**
     * Must run from a coroutine; getDeviceId is a plain call that does not wait for it.
     */
    suspend fun init()
}
