// The catalog server's GraphQL enums, normally generated from its schema, which is not here:
// written by hand with the values that the app uses.
package com.raltalor.purple.android.catalog.type

enum class Platform {
    ANDROID
}

enum class AssignmentMode

enum class SearchField
