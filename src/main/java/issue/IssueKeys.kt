package issue

/** The key that action URLs name an issue by. */
fun issueKeyOf(issueId: String): String = "issue-$issueId"

/** The key that issue content URIs name a content package by. */
fun contentKeyOf(contentId: String): String = "content-$contentId"
