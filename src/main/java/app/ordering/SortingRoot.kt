package app.ordering

/**
 * Root of the sorting class chain; declares no members.
 */
open class SortingRoot
