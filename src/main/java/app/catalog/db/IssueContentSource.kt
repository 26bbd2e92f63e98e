package app.catalog.db

import android.net.Uri

/**
 * Source of a file at a url.
 */
interface IssueContentSource {

    /**
     * Url of the file.
     */
    val url: String

    /**
     * File name, taken from the last path segment of [url].
     */
    val fileName get() = Uri.parse(url).lastPathSegment
}
