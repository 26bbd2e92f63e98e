package model

/**
 * A bundle of posts in the catalog.
 */
interface Bundle {
    /**
     * Can repeat across publications; uniqueKey does not.
     */
    val id: String
    val version: Int

    /** Tells bundles with the same id in different publications apart. */
    val uniqueKey: String
}
