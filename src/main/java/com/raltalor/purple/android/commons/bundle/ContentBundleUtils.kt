package com.raltalor.purple.android.commons.bundle

import app.content.ContentFileStore
import com.raltalor.purple.android.commons.bundle.bean.BeansXmlParser
import com.raltalor.purple.android.content.manager.isPagesChunk
import com.raltalor.purple.android.content.manager.isPagesXml
import java.util.Locale

object ContentBundleUtils {

    /**
     * Null when the package holds no pages file.
     */
    fun loadContentBundle(contentProvider: ContentFileStore): ContentBundle? {
        val names = contentProvider.listFiles().filterNotNull().filter { isPagesXml(it) || isPagesChunk(it) }.sorted()
        if (names.isEmpty()) return null
        return ContentBundle(names.map { name -> contentProvider.openFile(name).use { BeansXmlParser().parse(it) } })
    }

    /** The text for the device's language, else the first one; null when there is none. */
    fun toDisplayString(texts: Map<String, String>): String? =
        texts[Locale.getDefault().language] ?: texts.values.firstOrNull()
}
