package com.raltalor.purple.android.ui.web.content

import contents.LocalContents
import contents.catalogItemToLocalIssue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * Loads issues, posts, bundles and preview issues for the webview in parallel on the IO dispatcher.
 *
 * Returns the issues, posts and bundles as one list, together with the preview issues, as [LocalContents].
 */
internal class LocalContentsLoader(
    private val jsInterface: ContentJavaScriptInterface
) : suspend CoroutineScope.() -> LocalContents {

    /**
     * scope comes from the coroutineScope in getLocalContents, so a failing child cancels the
     * other three.
     */
    override suspend fun invoke(scope: CoroutineScope): LocalContents {
        val deferredIssues = scope.async(
            jsInterface.dispatchers.io,
            block = LocalIssuesLoader(jsInterface)
        )
        val deferredPosts = scope.async(
            jsInterface.dispatchers.io,
            block = LocalPostsLoader(jsInterface)
        )
        val deferredBundles = scope.async(
            jsInterface.dispatchers.io,
            block = LocalBundlesLoader(jsInterface)
        )
        // Within this block, catalog items are processed one at a time. An empty catalog gives an
        // empty preview list.
        val deferredDatabasePreviewIssues = scope.async(jsInterface.dispatchers.io) {
            // A failure here rejects the whole getLocalContents promise, not just the preview
            // list.
            val catalogItems = jsInterface.catalogRepository.loadAllIssues()
            catalogItems.map {
                // contents are loaded one catalog item after another
                val contents = jsInterface.previewContents(it)
                catalogItemToLocalIssue(it, contents)
            }
        }
        // All four blocks are started before the first await, so they run concurrently. An await
        // rethrows any exception its block threw.
        val issues = deferredIssues.await()
        val posts = deferredPosts.await()
        val bundles = deferredBundles.await()
        val databasePreviews = deferredDatabasePreviewIssues.await()
        // The combined list keeps the order issues, posts, bundles. Preview issues are kept
        // separate and are not added to it.
        val local = issues + posts + bundles
        // E.g. 2 issues, 1 post, 0 bundles and 3 catalog items give a local list of 3 and 3
        // previews.
        return LocalContents(local, databasePreviews)
    }
}
