/*
 * Serves a package's files from the directory that root gives. Every method calls root again, so
 * the directory is never cached.
 */
package com.raltalor.purple.android.content.manager

import app.content.ContentFileStore
import java.io.File
import java.io.FileInputStream
import java.io.InputStream

/**
 * The local files of one package, below the directory that [root] gives.
 */
class PackageContentFileStore(private val root: () -> File) : ContentFileStore {

    /**
     * The stream is returned open; the caller must close it.
     */
    override fun openFile(filename: String): InputStream = FileInputStream(File(root(), filename))

    override fun getRootDirectory() = root()

    /**
     * Walks the whole tree, so a file in a subdirectory is listed as sub/file.xml, relative to the
     * root.
     */
    override fun listFiles(): List<String?> {
        val dir = root()
        return dir.walk().filter { it.isFile }.map { it.relativeTo(dir).path }.toList()
    }

    /**
     * use closes the reader, and the stream under it, even when reading throws.
     */
    override fun readFileText(filename: String) = openFile(filename).bufferedReader().use { it.readText() }

    override fun exists(filename: String) = File(root(), filename).isFile
}
