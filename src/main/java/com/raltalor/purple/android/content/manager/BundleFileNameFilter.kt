/*
 * A file filter that asks the package store whether the file's name, not its path, matches the
 * given bundle's id.
 */
package com.raltalor.purple.android.content.manager

import com.raltalor.purple.android.content.manager.database.PackageBundle
import java.io.File

internal class BundleFileNameFilter(private val store: PackageStore, private val bundle: PackageBundle) :
    (File) -> Boolean {

    override fun invoke(file: File): Boolean {
        return store.matchesBundle(file.name, bundle.id)
    }
}
