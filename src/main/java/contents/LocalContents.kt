package contents

import app.catalog.db.DatabaseCatalogPreviewIssue
import catalog.IssueEntry
import com.google.gson.annotations.SerializedName

/**
 * A content kept on the device, as the kiosk page sees it: its kind ([ISSUE], [POST] or [BUNDLE]),
 * the version stored, its state (the package's indexing state, or [NOT_DOWNLOADED]) and download
 * progress in percent.
 */
data class LocalContent(
    @SerializedName("id") val id: String,
    @SerializedName("type") val type: String,
    @SerializedName("version") val version: Int,
    @SerializedName("state") val state: String,
    @SerializedName("progress") val progress: Int
) {
    companion object {
        const val ISSUE = "issue"
        const val POST = "post"
        const val BUNDLE = "bundle"
        /**
         * Used in place of a state for a preview issue that has no downloaded package; its
         * progress is then 0.
         */
        const val NOT_DOWNLOADED = "NotDownloaded"
    }
}

/**
 * The downloaded issues, posts and bundles, and the catalog's preview issues.
 */
data class LocalContents(
    @SerializedName("local") val local: List<LocalContent>,
    @SerializedName("previews") val previews: List<LocalContent>
)

/**
 * The state is the simple class name of the status, so renaming a status class changes what the
 * page receives.
 */
fun IssueEntry.toLocalContent(type: String) =
    LocalContent(contentPackage.id, type, contentPackage.version, status.javaClass.simpleName, contentPackage.progress)

/**
 * A preview issue of the catalog with its downloaded package, if any.
 */
fun catalogItemToLocalIssue(item: DatabaseCatalogPreviewIssue, contents: IssueEntry?) =
    contents?.toLocalContent(LocalContent.ISSUE)
        ?: LocalContent(item.id, LocalContent.ISSUE, item.version, LocalContent.NOT_DOWNLOADED, 0)
