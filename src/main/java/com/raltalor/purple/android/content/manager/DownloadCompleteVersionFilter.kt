/*
 * Keeps a version key only when its state in the versions object is DOWNLOAD_COMPLETE; getString
 * throws for a missing key.
 */
package com.raltalor.purple.android.content.manager

import org.json.JSONObject

internal class DownloadCompleteVersionFilter(private val json: JSONObject) : (String) -> Boolean {

    override fun invoke(fileName: String): Boolean {
        return json.getString(fileName) == "DOWNLOAD_COMPLETE"
    }
}
