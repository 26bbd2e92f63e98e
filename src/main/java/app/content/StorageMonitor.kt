package app.content

import com.raltalor.purple.android.content.manager.database.Storage
import kotlinx.coroutines.flow.Flow

/**
 * Knows the storages the platform offers now and reports storages that come and go.
 */
interface StorageMonitor {

    val storages: Collection<Storage>

    suspend fun initialize()

    /**
     * Keeps those of [candidates] that are available now.
     */
    suspend fun getAvailableStorages(candidates: Collection<Storage>): List<Storage>

    /**
     * Reports storages as they are added or removed, after the point of subscription.
     */
    fun listenForStorageChanges(): Flow<StorageChange>

    /**
     * Changes are data classes, so two changes of the same kind for equal storages compare equal.
     */
    sealed class StorageChange {
        abstract val storage: Storage

        data class Added(override val storage: Storage) : StorageChange()

        data class Removed(override val storage: Storage) : StorageChange()
    }
}
