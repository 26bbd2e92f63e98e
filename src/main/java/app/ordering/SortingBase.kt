/*
 * An empty open class that extends SortingRoot and is itself extended by SortingIntermediate.
 */
package app.ordering

open class SortingBase : SortingRoot() {

}
