/*
 * Log message, made on invoke, saying that other versions of one package id are deleted.
 */
package com.raltalor.purple.android.content.manager

internal class DeletingOtherVersionsMessage(private val packageId: String) : () -> Any {

    override fun invoke(): Any {
        return "Deleting other versions for $packageId"
    }
}
