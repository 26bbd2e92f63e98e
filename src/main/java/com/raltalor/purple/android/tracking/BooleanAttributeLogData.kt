/*
 * Lazily builds the logged key with a booleanValue label and the value as text.
 */
package com.raltalor.purple.android.tracking

internal class BooleanAttributeLogData(
    private val key: String,
    private val value: Boolean
) : () -> Pair<String, Pair<String, String>> {
    override fun invoke() = "$key" to ("booleanValue" to "$value")
}
