/*
 * Supplies bundles by loading them straight from the given file store through ContentBundleUtils,
 * adding no caching or fallback.
 */
package app.content

import com.raltalor.purple.android.commons.bundle.ContentBundle
import com.raltalor.purple.android.commons.bundle.ContentBundleUtils

class DefaultBundleProvider : BundleProvider {

    override suspend fun provideBundle(contentProvider: ContentFileStore): ContentBundle? {
        return ContentBundleUtils.loadContentBundle(contentProvider)
    }

}
