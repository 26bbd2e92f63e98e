package com.raltalor.purple.android.presenter.storytelling

import android.view.View

import databinding.StorytellingErrorBinding

/**
 * The retry button's click action; one is made for each LoadingError shown.
 */
internal class RetryLoadAction(
    private val binding: StorytellingErrorBinding,
    private val fragment: ContentLoaderFragment
) :
    () -> Unit {
    // Hides the error container and asks the view model to load the content again.
    override fun invoke() {
        // The container is hidden before the retry starts, so the error view stays gone while the
        // new load is running.
        binding.containerStorytellingError.visibility = View.GONE
        fragment.contentLoaderFragmentViewModel.retry()
    }
}
