/*
 * Models a content package's indexing and download lifecycle as a closed set of states, some
 * carrying download progress, a pause flag or a failure cause.
 */
package app.content

import com.raltalor.purple.android.content.DownloadState
import com.raltalor.purple.android.content.manager.database.DownloadFailureCause

sealed class IndexingState {

    /**
     * Prints only the simple class name, so Incomplete(progress = 40) prints Incomplete without
     * its fields.
     */
    override fun toString(): String {
        return this.javaClass.simpleName
    }

    object Idle : IndexingState()

    data class Indexing(
        val downloadQueued: Boolean = false
    ) : IndexingState()

    data class Incomplete(
        val downloadState: DownloadState = DownloadState.NONE,
        val paused: Boolean = false,
        val progress: Int = 0,
        val failureCause: DownloadFailureCause? = null
    ) : IndexingState()

    data class IndexingFailed(
        val failureCause: DownloadFailureCause? = null
    ) : IndexingState()

    object Finished : IndexingState()

    object Completed : IndexingState()

    object Stopped : IndexingState()
}
