/*
 * Loads, for the issue id injected as issueId, the issue and the content bundle of its downloaded
 * package, and publishes its progress through viewState. A load runs when the view model is built
 * and again on each retry. Each run resets the state to Loading and ends in Loaded or
 * LoadingError.
 */
package com.raltalor.purple.android.presenter.storytelling

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.content.ContentRepository
import app.content.IssueLookup
import com.raltalor.purple.android.commons.bundle.ContentBundle
import com.raltalor.purple.android.commons.bundle.ContentBundleUtils
import javax.inject.Inject
import javax.inject.Named
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import legacycatalog.Issue

/** Loads the issue to open and the bundle of its downloaded package. */
class ContentLoaderFragmentViewModel @Inject constructor(
    @Named("issueId") private val issueId: String,
    private val issueLookup: IssueLookup,
    private val contentRepository: ContentRepository,
) : ViewModel() {

    sealed class ViewState {
        object Loading : ViewState()
        data class LoadingError(val error: Throwable) : ViewState()
        data class Loaded(val issue: Issue, val contentBundle: ContentBundle) : ViewState()
    }

    private val state = MutableStateFlow<ViewState>(ViewState.Loading)
    val viewState: StateFlow<ViewState> = state

    init {
        load()
    }

    fun retry() = load()

    private fun load() {
        state.value = ViewState.Loading
        viewModelScope.launch {
            state.value = try {
                // A null lookup result, or one that is not an Issue, throws here, and the catch
                // below turns it into LoadingError.
                val issue = issueLookup.findByIssueId(issueId) as? Issue ?: throw IllegalStateException("No issue $issueId")
                // The bundle is read on the IO dispatcher; a null bundle throws as well.
                val bundle = withContext(Dispatchers.IO) {
                    ContentBundleUtils.loadContentBundle(contentRepository.getContentProvider(issue.contentId))
                } ?: throw IllegalStateException("Issue $issueId has no downloaded pages")
                ViewState.Loaded(issue, bundle)
            } catch (e: Exception) {
                // Every Exception, including both thrown above, ends in the error state instead of
                // escaping the coroutine.
                ViewState.LoadingError(e)
            }
        }
    }
}
