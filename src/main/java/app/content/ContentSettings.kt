package app.content

import com.raltalor.purple.android.content.manager.database.PackageBundle
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * The content settings: where a package's bundles are served, under the app's base URL.
 */
class ContentSettings(baseUrl: String) {

    /**
     * toHttpUrl throws IllegalArgumentException when the base URL is malformed, so construction
     * fails early.
     */
    private val baseUrl = baseUrl.toHttpUrl()

    /**
     * With base path "/content", package "p1" and relative path "x/7.pkar", the path becomes
     * "/content/p1/x/7.pkar". Slashes are kept only in the relative path.
     */
    fun toUrl(bundle: PackageBundle): HttpUrl {
        return baseUrl.newBuilder()
            .addPathSegment(bundle.packageId)
            .addPathSegments(bundle.relativePath())
            .build()
    }
}
