package legacycatalog

/** A content file of an item, read by the reader. */
data class Content(val id: String, val url: String, val contentLength: Long)

/** A file attached to an item, offered beside its contents. */
data class Attachment(val id: String, val url: String, val contentLength: Long)
