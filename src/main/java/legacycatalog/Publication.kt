/*
 * Declares a catalog publication by its id, name and string properties.
 */
package legacycatalog

interface Publication {
    val id: String
    val name: String
    val properties: Map<String, String>
}
