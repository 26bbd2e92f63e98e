/*
 * Supplies a content bundle read from a file store, or null.
 */
package app.content

import com.raltalor.purple.android.commons.bundle.ContentBundle

interface BundleProvider {

    suspend fun provideBundle(contentProvider: ContentFileStore): ContentBundle?

}
