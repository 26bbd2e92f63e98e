/*
 * A fixed log message, returned as text on each invoke.
 */
package com.raltalor.purple.android.content.manager

internal object AddingRemainingFilesMessage : () -> Any {

    override fun invoke(): Any {
        return "Adding remaining files to first pkar"
    }
}
