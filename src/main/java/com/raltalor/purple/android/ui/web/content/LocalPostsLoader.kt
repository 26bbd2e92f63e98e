/*
 * Supplies the downloaded posts to LocalContentsLoader as a coroutine block, using localContents
 * with the POST type.
 */
package com.raltalor.purple.android.ui.web.content

import contents.LocalContent
import kotlinx.coroutines.CoroutineScope

/**
 * Loads the downloaded posts for the webview.
 */
internal class LocalPostsLoader(
    private val jsInterface: ContentJavaScriptInterface
) : suspend CoroutineScope.() -> List<LocalContent> {

    override suspend fun invoke(scope: CoroutineScope): List<LocalContent> = jsInterface.localContents(LocalContent.POST)
}
