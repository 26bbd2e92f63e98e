/*
 * Splits package bundles by their isPkar flag and classifies file names as main files (pages.xml,
 * TOC.xml, text.css) or as their chunk variants. Both bundle filters return lazy sequences that
 * run only when consumed, and every name check ignores case.
 */
package com.raltalor.purple.android.content.manager

import bundles.isPkar
import com.raltalor.purple.android.content.manager.database.PackageBundle

fun List<PackageBundle>.assets() = asSequence().filter { !it.isPkar }

fun List<PackageBundle>.pkars() = asSequence().filter { it.isPkar }

fun isPagesChunk(fileName: String) = fileName.startsWith("pages-", true) && fileName.endsWith(".xml", true)

fun isTextCssChunk(fileName: String) = fileName.startsWith("text-", true) && fileName.endsWith(".css", true)

fun isTocChunk(fileName: String) = fileName.startsWith("TOC-", true) && fileName.endsWith(".xml", true)

fun isPagesXml(fileName: String) = fileName.equals("pages.xml", true)

fun isMainFile(fileName: String) = isPagesXml(fileName) || isTocXml(fileName) || isTextCss(fileName)

/**
 * Chunk names need the hyphenated prefix, so "pages-1.xml" counts as a chunk while "pages.xml"
 * matches only isMainFile.
 */
fun isChunkFile(fileName: String) = isPagesChunk(fileName) || isTocChunk(fileName) || isTextCssChunk(fileName)

fun isTextCss(fileName: String) = fileName.equals("text.css", true)

fun isTocXml(fileName: String) = fileName.equals("TOC.xml", true)
