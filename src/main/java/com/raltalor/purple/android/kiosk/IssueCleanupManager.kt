/*
 * Defines the contract for cleaning up stored issues, with a mode, day and count limits, and
 * per-issue size, delete and ignore operations.
 */
package com.raltalor.purple.android.kiosk

import legacycatalog.Issue

interface IssueCleanupManager {

    enum class Mode {
        OFF,
        AMOUNT,
        TIME;

        /**
         * Lowercase constant name, for example TIME gives "time", which parse maps back.
         */
        val value = name.lowercase()

        companion object {

            /**
             * Parses the given mode case-insensitively, falling back to [OFF] for unknown values.
             */
            @JvmStatic
            fun parse(value: String): Mode {
                return try {
                    // Uppercasing lets "time" or "Time" match TIME; valueOf throws for names that
                    // match no constant, which the catch turns into OFF.
                    valueOf(value.uppercase())
                } catch (e: Exception) {
                    OFF
                }
            }
        }
    }

    val isEnabled: Boolean

    val mode: Mode

    val maxDays: Int

    val maxAmount: Int

    fun getIssueSize(issue: Issue): Long

    fun canDeleteIssue(issueId: String): Boolean

    fun deleteIssue(issueId: String)

    fun ignoreIssue(issueId: String)
}
