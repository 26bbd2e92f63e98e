/*
 * Describes the changes reported about content packages: additions, removals, updates, indexing
 * state transitions and download progress, each carrying the affected package and, where relevant,
 * its storage.
 */
package app.content

import com.raltalor.purple.android.content.manager.database.ContentPackage
import com.raltalor.purple.android.content.manager.database.Storage

sealed class ContentEvent {

    data class PackageAdded(
        val storage: Storage,
        val contentPackage: ContentPackage
    ) : ContentEvent()

    /**
     * Holds the indexing state before and after the change.
     */
    data class PackageStateChanged(
        val contentPackage: ContentPackage,
        val oldState: IndexingState,
        val newState: IndexingState
    ) : ContentEvent()

    data class PackageDownloadProgressChanged(
        val contentPackage: ContentPackage,
        val progress: Int
    ) : ContentEvent()

    data class PackageRemoved(
        val storage: Storage,
        val contentPackage: ContentPackage
    ) : ContentEvent()

    data class PackageUpdated(
        val storage: Storage,
        val oldPackage: ContentPackage,
        val newPackage: ContentPackage
    ) : ContentEvent()
}
