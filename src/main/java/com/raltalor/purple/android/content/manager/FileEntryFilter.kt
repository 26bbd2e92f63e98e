package com.raltalor.purple.android.content.manager

import com.raltalor.xar.XarEntry

/**
 * Entry filter that keeps only file entries, as decided by XarEntry.isFile.
 */
internal object FileEntryFilter : (XarEntry) -> Boolean {

    /**
     * Directory entries are dropped, so only files become package files.
     */
    override fun invoke(entry: XarEntry): Boolean {
        return entry.isFile()
    }
}
