/*
 * Gives access to named files under a root directory: opening streams, reading text, checking
 * existence and listing names.
 */
package app.content

import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream

interface ContentFileStore {

    @Throws(FileNotFoundException::class)
    fun openFile(filename: String): InputStream

    fun getRootDirectory(): File

    fun listFiles(): List<String?>

    fun readFileText(filename: String): String

    fun exists(filename: String): Boolean
}
