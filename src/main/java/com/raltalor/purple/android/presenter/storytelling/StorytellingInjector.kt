/*
 * Declares a Dagger subcomponent, created through StorytellingComponent's
 * storytellingInjectorBuilder, that injects the presenter, issue-pager and share-dialog fragments
 * using FragmentModule.
 */
package com.raltalor.purple.android.presenter.storytelling

import com.raltalor.purple.android.presenter.storytelling.sharing.MultiPageShareDialogFragment
import dagger.BindsInstance
import dagger.Subcomponent
import presenter.FragmentModule

@Subcomponent(modules = [FragmentModule::class])
public interface StorytellingInjector {

    public fun injectPresenter(fragment: PresenterStorytellingFragment)

    public fun injectIssuePager(fragment: IssuePagerFragment)

    public fun injectShareDialog(fragment: MultiPageShareDialogFragment)

    @Subcomponent.Builder
    public interface Builder {
        public fun setFragmentModule(module: FragmentModule): Builder
        // Binds this pager instance, so every fragment injected by this subcomponent receives that
        // same pager.
        @BindsInstance
        public fun setIssuePager(issuePagerFragment: IssuePagerFragment): Builder
        public fun build(): StorytellingInjector
    }
}
