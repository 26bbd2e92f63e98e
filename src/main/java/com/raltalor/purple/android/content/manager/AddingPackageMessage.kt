/*
 * A lazily built log message for adding a package, using the package's toString.
 */
package com.raltalor.purple.android.content.manager

import com.raltalor.purple.android.content.manager.database.ContentPackage

internal class AddingPackageMessage(private val pkg: ContentPackage) : () -> Any {

    override fun invoke(): Any {
        return "Adding $pkg"
    }
}
