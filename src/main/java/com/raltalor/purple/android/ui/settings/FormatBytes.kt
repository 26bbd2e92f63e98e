package com.raltalor.purple.android.ui.settings

import formatting.ByteCountFormatter

/**
 * Formats bytes as a short human-readable string.
 */
fun Long.formatBytes(): String {
    // Delegates to ByteCountFormatter so every byte size in the settings screens is formatted the
    // same way.
    return ByteCountFormatter.formatBytes(this)
}
