/*
 * Controls a download run: starting, cancelling, queuing a path, and observing whether it runs.
 */
package app.content

import kotlinx.coroutines.flow.StateFlow

interface ContentPackageDownloader {

    fun observeRunning(): StateFlow<Boolean>

    suspend fun start()

    suspend fun cancel()

    suspend fun download(path: String)

}
