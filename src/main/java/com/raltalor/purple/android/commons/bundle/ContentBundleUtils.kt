package com.raltalor.purple.android.commons.bundle

import java.util.Locale

object ContentBundleUtils {

    /** The text for the device's language, else the first one; null when there is none. */
    fun toDisplayString(texts: Map<String, String>): String? =
        texts[Locale.getDefault().language] ?: texts.values.firstOrNull()
}
