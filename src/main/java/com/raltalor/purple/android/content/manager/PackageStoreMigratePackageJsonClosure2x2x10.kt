package com.raltalor.purple.android.content.manager

import com.raltalor.purple.android.content.manager.database.ContentPackage

/**
 * Lazy log message for a content package that has been added.
 */
internal class PackageStoreMigratePackageJsonClosure2x2x10(private val pkg: ContentPackage) : () -> Any {

    override fun invoke(): Any {
        return "Content package added: $pkg"
    }
}
