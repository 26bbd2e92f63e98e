package com.raltalor.purple.android.ui.web

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import com.raltalor.purple.android.PurpleApplication
import issue.contentKeyOf
import java.io.File
import java.io.FileNotFoundException
import java.net.URLConnection

/**
 * Serves the files of the downloaded content packages, read-only, under the URIs that
 * [IssueContentRequestHandler.createUri] builds: a file is found in the package by its name.
 */
class IssueContentProvider : ContentProvider() {

    override fun onCreate() = true

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // A URI with fewer than two path segments throws here from the destructuring; any segments
        // after the second are ignored.
        val (contentKey, filename) = uri.pathSegments
        val store = (context!!.applicationContext as PurpleApplication).component.getContentRepository()
            .getContentProvider(contentKey.removePrefix(contentKeyOf("")))
        // Compares only the part after the last slash, so a file in a subfolder is found by its
        // bare name, and when two folders hold the same name the first one listed wins.
        val path = store.listFiles().firstOrNull { it?.substringAfterLast('/') == filename }
            ?: throw FileNotFoundException("No file $filename in $contentKey")
        return ParcelFileDescriptor.open(File(store.getRootDirectory(), path), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    /**
     * Null when URLConnection does not recognise the file's extension.
     */
    override fun getType(uri: Uri): String? = URLConnection.guessContentTypeFromName(uri.lastPathSegment)

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("Read-only")

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = throw UnsupportedOperationException("Read-only")

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = throw UnsupportedOperationException("Read-only")
}
