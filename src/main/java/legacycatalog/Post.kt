package legacycatalog

/**
 * A readable catalog item: an issue, a preview of one or a post, with its contents and attachments.
 */
interface Post : app.issues.Issue {
    /**
     * id alone can repeat across publications. Use uniqueKey where items of several publications
     * are mixed.
     */
    val id: String
    val version: Int
    val title: String
    val alias: String?
    val externalId: String?
    val publicationDate: Long
    val isPurchasable: Boolean
    val isPurchased: Boolean
    val productId: String?
    val properties: Map<String, String>
    val publication: Publication
    val isPreview: Boolean
    val isExternal: Boolean
    val contents: List<Content>
    val attachments: List<Attachment>

    /** Tells items with the same id in different publications apart. */
    val uniqueKey: String
}
