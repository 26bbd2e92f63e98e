/*
 * Lazily builds the log text for a failed content load.
 */
package com.raltalor.purple.android.presenter.storytelling

internal class LoadingErrorMessage(private val error: ContentLoaderFragmentViewModel.ViewState.LoadingError) :
    () -> Any {
    override fun invoke(): Any = "Error loading content: $error"
}
