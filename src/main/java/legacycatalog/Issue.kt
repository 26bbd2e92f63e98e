package legacycatalog

import issues.VersionedIssue

/**
 * An issue of a publication, whose contents are downloaded as one.
 */
interface Issue : Post, VersionedIssue {
    /** Its content package is stored under its id. */
    override val contentId: String
        get() = id

    /** The length in bytes of the contents. */
    val contentLength: Long
    val publicationId: String
}
