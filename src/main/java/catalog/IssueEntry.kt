package catalog

import app.content.IndexingState
import com.raltalor.purple.android.content.manager.database.ContentPackage

/**
 * An issue kept on a storage: its content package and the package's content status.
 */
data class IssueEntry(val contentPackage: ContentPackage, val status: IndexingState)
