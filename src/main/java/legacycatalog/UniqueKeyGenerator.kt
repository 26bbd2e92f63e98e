package legacycatalog

/**
 * For example, publication "p1" and id "42" give "p1/42".
 */
object UniqueKeyGenerator {
    /** Joins the publication id and the item id, so equal ids in two publications differ. */
    fun generate(publicationId: String, id: String) = "$publicationId/$id"
}
