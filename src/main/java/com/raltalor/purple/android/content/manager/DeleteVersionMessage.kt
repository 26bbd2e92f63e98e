/*
 * Log message naming a package version to be deleted, its recorded state and its directory.
 */
package com.raltalor.purple.android.content.manager

import java.io.File

internal class DeleteVersionMessage(private val version: String, private val state: String, private val file: File) :
    () -> Any {

    override fun invoke(): Any {
        return "Delete version $version with state $state ($file)"
    }
}
