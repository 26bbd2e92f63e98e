/*
 * Extension helpers that give XAR entries their local file names and file checks, and convert a
 * table-of-contents checksum algorithm into the database checksum type.
 */
package com.raltalor.purple.android.content.manager

import com.raltalor.purple.android.content.manager.database.ChecksumType
import com.raltalor.xar.XarEntry
import com.raltalor.xar.toc.model.ChecksumAlgorithm
import java.io.File

/**
 * Main-file entries keep only the last path segment and get the bundle id before the extension,
 * e.g. "dir/book.epub" with bundle "b1" becomes "book-b1.epub"; other entries keep their full
 * name, which must be non-null.
 */
internal fun XarEntry.toLocalFileName(bundleId: String): String {
    return if (isContentPackageEntry()) {
        val fileName = File(name)
        "${fileName.nameWithoutExtension}-${bundleId}.${fileName.extension}"
    } else {
        name!!
    }
}

internal fun XarEntry.isFile(): Boolean {
    return isDirectory().not()
}

internal fun XarEntry.isContentPackageEntry(): Boolean {
    return isMainFile(name)
}

/**
 * A null receiver or any other algorithm maps to NONE.
 */
internal fun ChecksumAlgorithm?.toChecksumType(): ChecksumType {
    return when (this) {
        ChecksumAlgorithm.MD5 -> ChecksumType.MD5
        ChecksumAlgorithm.SHA1 -> ChecksumType.SHA1
        else -> ChecksumType.NONE
    }
}
