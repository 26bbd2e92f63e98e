/*
 * Rejection message used when syncLocalContents receives no contentIds list.
 */
package com.raltalor.purple.android.ui.web.content

internal object MissingSyncContentIdsMessage : () -> String {
    override fun invoke(): String = "No valid contentIds provided"
}
