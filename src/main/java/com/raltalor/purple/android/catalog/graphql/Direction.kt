package com.raltalor.purple.android.catalog.graphql

/**
 * The sort direction.
 */
enum class Direction {
    /**
     * Sort data in ascending order from smallest to largest value.
     */
    ASC,
    /**
     * Sort data in descending order from largest to smallest value.
     */
    DESC,
}
