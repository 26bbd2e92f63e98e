package com.raltalor.purple.android.catalog.type

/** The catalog's GraphQL enums, written by hand: no schema here. */
enum class Platform {
    /**
     * The only constant; no other platform is declared.
     */
    ANDROID
}

enum class AssignmentMode

enum class SearchField
