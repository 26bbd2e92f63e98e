/*
 * When invoked, pairs the key with a ("stringValue", value) pair as structured log data.
 */
package com.raltalor.purple.android.tracking

internal class StringAttributeLogData(
    private val key: String,
    private val value: String
) : () -> Pair<String, Pair<String, String>> {
    override fun invoke() = "$key" to ("stringValue" to "$value")
}
