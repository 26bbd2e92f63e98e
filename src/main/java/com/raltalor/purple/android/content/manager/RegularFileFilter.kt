/*
 * Keeps only paths that exist and are regular files, dropping directories.
 */
package com.raltalor.purple.android.content.manager

import java.io.File

internal object RegularFileFilter : (File) -> Boolean {

    override fun invoke(file: File): Boolean {
        return file.isFile
    }
}
