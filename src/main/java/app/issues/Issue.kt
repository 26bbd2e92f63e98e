package app.issues

/**
 * An issue of the catalog, as IssueLookup finds it.
 */
interface Issue
