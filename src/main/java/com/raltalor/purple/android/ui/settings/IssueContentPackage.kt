/*
 * Pairs a content package with its possibly null issue and a size that defaults to zero.
 */
package com.raltalor.purple.android.ui.settings

import com.raltalor.purple.android.content.manager.database.ContentPackage
import app.issues.Issue

data class IssueContentPackage(
    val issue: Issue?,
    val contentPackage: ContentPackage,
    val contentSize: Long = 0
)
