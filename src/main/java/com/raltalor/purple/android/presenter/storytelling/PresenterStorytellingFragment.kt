/*
 * A storytelling page whose files are read from the content store's root directory and whose
 * metadata comes from the injected manager. It is injected from the parent fragment's component in
 * onAttach before super.onAttach runs, so the parent must be a ComponentHolder or the cast throws.
 */
package com.raltalor.purple.android.presenter.storytelling

import android.content.Context
import app.content.ContentFileStore
import com.raltalor.purple.storytellingengine.android.BaseStorytellingFragment
import com.raltalor.purple.storytellingengine.android.StorytellingEngineConfig
import javax.inject.Inject
import javax.inject.Provider
import metadata.MetadataManager
import pager.ComponentHolder

/** A page of the opened content, its files read from the content's package. */
class PresenterStorytellingFragment : StorytellingFragment() {

    @Inject
    lateinit var contentFileStore: Provider<ContentFileStore>

    @Inject
    lateinit var metadataManager: MetadataManager

    override fun onAttach(context: Context) {
        (parentFragment as ComponentHolder).getComponent().injectPresenter(this)
        super.onAttach(context)
    }

    /**
     * The content store is fetched from its provider each time a config is built.
     */
    override fun createConfigBuilder(): StorytellingEngineConfig =
        StorytellingEngineConfig.Builder().setContentRoot(contentFileStore.get().getRootDirectory()).build()

    override fun createMetadataHandler(): MetadataManager = metadataManager

    companion object {
        fun newInstance(arguments: BaseStorytellingFragment.ConfigArguments) =
            PresenterStorytellingFragment().apply { this.arguments = arguments.toBundle() }
    }
}
