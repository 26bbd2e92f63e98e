/*
 * Empty open class that sits between SortingBase and SortingConstants in the hierarchy.
 */
package app.ordering

open class SortingIntermediate : SortingBase() {
}
