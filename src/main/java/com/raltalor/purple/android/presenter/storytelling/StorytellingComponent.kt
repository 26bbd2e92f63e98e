package com.raltalor.purple.android.presenter.storytelling

import com.raltalor.purple.android.kiosk.OpenContentParams
import presenter.ContentPresenterModule

/**
 * A component built from a presenter module, open-content params, issue id and presenter name; it
 * injects ContentLoaderFragment and yields the injector builder.
 */
public interface StorytellingComponent {
    public fun getArguments(): StorytellingInjector.Builder
    public fun inject(fragment: ContentLoaderFragment)

    public interface Builder {
        public fun setModule(module: ContentPresenterModule): Builder
        public fun setOpenContentParams(params: OpenContentParams): Builder
        public fun setIssueId(issueId: String): Builder
        public fun setContentPresenterName(contentPresenterName: String): Builder
        public fun build(): StorytellingComponent
    }
}
