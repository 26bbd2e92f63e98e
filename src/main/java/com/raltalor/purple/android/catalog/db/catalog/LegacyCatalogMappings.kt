package com.raltalor.purple.android.catalog.db.catalog

import app.catalog.db.DatabaseCatalogIssueContent
import app.catalog.db.DatabaseCatalogPostContent
import legacycatalog.Attachment
import legacycatalog.Content

/** The files of an issue that are its contents. */
fun List<DatabaseCatalogIssueContent>.legacyContents(): List<Content> =
    filter { it.type == CatalogIssueContentType.CONTENT }.map { Content(it.id, it.url, it.contentLength) }

/** The files of an issue that are attachments. */
fun List<DatabaseCatalogIssueContent>.legacyAttachments(): List<Attachment> =
    filter { it.type == CatalogIssueContentType.ATTACHMENT }.map { Attachment(it.id, it.url, it.contentLength) }

/** A post has no attachments: all its files are contents. */
fun List<DatabaseCatalogPostContent>.toLegacyPostContents(): List<Content> =
    map { Content(it.id, it.url, it.contentLength) }
