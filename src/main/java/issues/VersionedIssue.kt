package issues

/**
 * An issue by its content id and version: what its content package is stored under.
 */
interface VersionedIssue {
    /**
     * Two versions of one issue share contentId; version tells their packages apart.
     */
    val contentId: String
    val version: Int
}
