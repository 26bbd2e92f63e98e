/*
 * Log message for an added content package, showing the package's string form, made on each
 * invoke.
 */
package com.raltalor.purple.android.content.manager

import com.raltalor.purple.android.content.manager.database.ContentPackage

internal class ContentPackageAddedMessage(private val pkg: ContentPackage) : () -> Any {

    override fun invoke(): Any {
        return "Content package added: $pkg"
    }
}
