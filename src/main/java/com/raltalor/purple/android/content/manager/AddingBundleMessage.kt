/*
 * A lazily built log message for adding a bundle, using the bundle's toString.
 */
package com.raltalor.purple.android.content.manager

import com.raltalor.purple.android.content.manager.database.PackageBundle

internal class AddingBundleMessage(private val bundle: PackageBundle) : () -> Any {

    override fun invoke(): Any {
        return "Adding $bundle"
    }
}
