/*
 * Receives callbacks about a package download; start, failure and completion have empty default
 * bodies, so implementers need only supply progress updates.
 */
package app.content

import com.raltalor.purple.android.content.manager.database.ContentPackage

interface ContentPackageDownloadListener {

    fun onDownloadStarted(contentPackageDownloader: ContentPackageDownloader, contentPackage: ContentPackage) {}

    fun onDownloadFailed(contentPackageDownloader: ContentPackageDownloader, contentPackage: ContentPackage, throwable: Throwable) {}

    fun onDownloadCompleted(contentPackageDownloader: ContentPackageDownloader, contentPackage: ContentPackage) {}

    fun onDownloadProgress(contentPackage: ContentPackage, percentage: Int, bytesPerSecond: Long, remainingSeconds: Long)

}
