/*
 * Builds an "Error:" log message from a throwable only when invoked.
 */
package com.raltalor.purple.android.content.manager

internal class ErrorLog(private val error: Throwable) : () -> String {
    override fun invoke() = "Error: $error"
}
