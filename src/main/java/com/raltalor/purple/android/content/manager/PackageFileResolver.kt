package com.raltalor.purple.android.content.manager

import java.io.File

/**
 * Where the files of one package lie on its storage.
 */
class PackageFileResolver(val directory: File) {

    fun resolvePath(name: String): String = File(directory, name).path

    /**
     * The URI form is file-based and percent-escapes characters such as spaces.
     */
    fun resolveUri(name: String): String = File(directory, name).toURI().toString()
}
