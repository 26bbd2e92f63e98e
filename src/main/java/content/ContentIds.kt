package content

import java.util.Locale

/**
 * The canonical form of a content id: without surrounding blanks and in lower case, so that ids
 * that differ only in case or padding name the same content.
 */
fun String.normalizeContentId(): String = trim().lowercase(Locale.ROOT)
