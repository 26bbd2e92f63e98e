/*
 * A file filter that matches by file name alone, through isChunkFile.
 */
package com.raltalor.purple.android.content.manager

import java.io.File

internal object ChunkFileFilter : (File) -> Boolean {

    override fun invoke(file: File): Boolean {
        return isChunkFile(file.name)
    }
}
