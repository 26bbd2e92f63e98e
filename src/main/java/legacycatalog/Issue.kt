package legacycatalog

/**
 * An issue of a publication, whose contents are downloaded as one.
 */
interface Issue : Post {
    /** The length in bytes of the contents. */
    val contentLength: Long
    val publicationId: String
}
