/*
 * Turns each entry of a bundle's pkar into a PackageFile row for the database. The local name
 * comes from toLocalFileName with the bundle id, and the path and URI come from the resolver for
 * that name. The checksum and its type come from the entry, and every row starts in state MISSING.
 */
package com.raltalor.purple.android.content.manager

import content.PackageFile
import com.raltalor.purple.android.content.FileState
import com.raltalor.purple.android.content.manager.database.PackageBundle
import com.raltalor.xar.XarEntry

internal class EntryToPackageFileMapper(
    private val bundle: PackageBundle,
    private val resolver: PackageFileResolver
) : (XarEntry) -> PackageFile {

    override fun invoke(entry: XarEntry): PackageFile {
        val localFileName = entry.toLocalFileName(bundle.id)
        return PackageFile(
            bundle.id,
            localFileName,
            entry.size,
            FileState.MISSING,
            resolver.resolvePath(localFileName),
            resolver.resolveUri(localFileName),
            entry.checksum,
            entry.checksumAlgorithm.toChecksumType()
        )
    }
}
