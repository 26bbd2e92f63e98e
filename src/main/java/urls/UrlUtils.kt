package urls

object UrlUtils {
    /** The path without "./" parts, "dir/../" pairs, doubled slashes and a leading slash. */
    fun normalize(url: String): String {
        val parts = ArrayList<String>()
        for (part in url.split('/')) {
            // A ".." with nothing before it is dropped: "../a" gives "a".
            when (part) {
                "", "." -> Unit
                ".." -> if (parts.isNotEmpty()) parts.removeAt(parts.size - 1)
                else -> parts.add(part)
            }
        }
        return parts.joinToString("/")
    }
}
