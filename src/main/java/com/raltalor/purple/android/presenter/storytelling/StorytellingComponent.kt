/*
 * Declares a Dagger subcomponent that combines ContentPresenterModule with the open-content
 * parameters, an issue id and a presenter name supplied through its builder. It injects
 * ContentLoaderFragment and hands out the builder for the nested StorytellingInjector.
 */
package com.raltalor.purple.android.presenter.storytelling

import com.raltalor.purple.android.kiosk.OpenContentParams
import dagger.BindsInstance
import dagger.Subcomponent
import javax.inject.Named
import presenter.ContentPresenterModule

@Subcomponent(modules = [ContentPresenterModule::class])
public interface StorytellingComponent {
    public fun storytellingInjectorBuilder(): StorytellingInjector.Builder
    public fun inject(fragment: ContentLoaderFragment)

    @Subcomponent.Builder
    public interface Builder {
        public fun setModule(module: ContentPresenterModule): Builder
        // Dagger's generated builder throws at build() if this value is never set. The two String
        // bindings below are told apart only by their @Named qualifiers.
        @BindsInstance
        public fun setOpenContentParams(params: OpenContentParams): Builder
        @BindsInstance
        public fun setIssueId(@Named("issueId") issueId: String): Builder
        @BindsInstance
        public fun setContentPresenterName(@Named("contentPresenterName") contentPresenterName: String): Builder
        public fun build(): StorytellingComponent
    }
}
