/*
 * Lazily builds the logged key and a null value for an attribute removal.
 */
package com.raltalor.purple.android.tracking

internal class AttributeRemovalLogData(private val key: String) :
    () -> Pair<String, Pair<String, String>> {
    override fun invoke() = "$key" to ("value" to "null")
}
