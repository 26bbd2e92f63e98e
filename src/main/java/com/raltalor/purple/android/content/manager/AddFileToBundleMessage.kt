/*
 * A lazily built log message naming the file, its bundle and the target path. The text is formed
 * only when invoke runs.
 */
package com.raltalor.purple.android.content.manager

import com.raltalor.purple.android.content.manager.database.PackageBundle
import java.io.File

internal class AddFileToBundleMessage(private val file: File, private val bundle: PackageBundle, private val target: File) :
    () -> Any {

    override fun invoke(): Any {
        return "Add $file to $bundle as ${target.path}"
    }
}
