package com.raltalor.purple.android.content

import app.content.ContentEvent

/**
 * Whether a package file is stored locally.
 */
enum class FileState { MISSING, DOWNLOADED }

/**
 * Download state stored with each content package.
 */
enum class DownloadState { NONE, RUNNING, PAUSED, FAILED, COMPLETE }

/**
 * Told of every content change that the repository emits.
 */
fun interface ContentManagerListener {
    /**
     * Called synchronously by the emitting code, on its thread.
     */
    fun onContentChanged(event: ContentEvent)
}
