package com.raltalor.purple.android.ui.web

import android.net.Uri

/**
 * Names a file of a content package for the web pages, as content://<authority>/<content key>/<file>.
 */
object IssueContentRequestHandler {
    const val AUTHORITY = "com.raltalor.purple.android.issuecontent"

    /**
     * appendPath encodes each part, so a '/' inside a key or name stays within one segment.
     */
    fun createUri(contentKey: String, filename: String): Uri =
        Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(contentKey).appendPath(filename).build()
}
