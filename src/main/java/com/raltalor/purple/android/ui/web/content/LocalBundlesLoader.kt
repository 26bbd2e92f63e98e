/*
 * Supplies the downloaded bundles to LocalContentsLoader as a coroutine block, using localContents
 * with the BUNDLE type.
 */
package com.raltalor.purple.android.ui.web.content

import contents.LocalContent
import kotlinx.coroutines.CoroutineScope

/**
 * Loads the downloaded bundles for the webview.
 */
internal class LocalBundlesLoader(
    private val jsInterface: ContentJavaScriptInterface
) : suspend CoroutineScope.() -> List<LocalContent> {

    override suspend fun invoke(scope: CoroutineScope): List<LocalContent> = jsInterface.localContents(LocalContent.BUNDLE)
}
