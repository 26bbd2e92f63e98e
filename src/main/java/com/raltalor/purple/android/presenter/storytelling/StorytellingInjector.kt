package com.raltalor.purple.android.presenter.storytelling

import com.raltalor.purple.android.presenter.storytelling.sharing.MultiPageShareDialogFragment
import presenter.FragmentModule

/**
 * Injects the presenter, issue pager and share dialog fragments; its builder takes a fragment
 * module and the owning IssuePagerFragment.
 */
public interface StorytellingInjector {

    public fun injectPresenter(fragment: PresenterStorytellingFragment)

    public fun injectIssuePager(fragment: IssuePagerFragment)

    public fun injectShareDialog(fragment: MultiPageShareDialogFragment)

    public interface Builder {
        public fun setFragmentModule(module: FragmentModule): Builder
        public fun setIssuePager(issuePagerFragment: IssuePagerFragment): Builder
        public fun build(): StorytellingInjector
    }
}
