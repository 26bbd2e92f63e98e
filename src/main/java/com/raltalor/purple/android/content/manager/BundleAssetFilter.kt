package com.raltalor.purple.android.content.manager

import com.raltalor.purple.android.content.manager.database.PackageBundle
import java.io.File

internal class BundleAssetFilter(
    private val parent: File,
    private val bundles: List<PackageBundle>
) : (File) -> Boolean {

    // True if the file's path relative to the base directory already belongs to one of the bundles
    override fun invoke(file: File): Boolean {
        // relativeTo throws IllegalArgumentException when file and parent have different roots.
        val child = file.relativeTo(parent)
        // Whole relative paths are compared, so a file inside a bundle's folder does not match.
        bundles.assets().forEach { bundle ->
            if (child.path == bundle.relativePath()) {
                return true
            }
        }
        return false
    }
}
