/*
 * Lazily supplies the log text for an app resources update.
 */
package com.raltalor.purple.android.tracking

internal object AppResourcesChangedMessage : () -> Any {
    override fun invoke() = "App resources changed, reloading tracking config"
}
