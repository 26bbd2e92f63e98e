/*
 * Log message naming a file or directory that could not be deleted.
 */
package com.raltalor.purple.android.content.manager

import java.io.File

internal class VersionDeleteFailedMessage(private val file: File) : () -> Any {

    override fun invoke(): Any {
        return "Could not delete $file"
    }
}
