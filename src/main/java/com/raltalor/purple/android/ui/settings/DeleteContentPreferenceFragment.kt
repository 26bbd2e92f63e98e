package com.raltalor.purple.android.ui.settings

import android.os.Bundle
import com.raltalor.purple.android.ui.ActionBarOptions
import com.raltalor.purple.android.ui.setToolbarTitle
import resources.PersistentDataKeys
import resources.PreferenceResources

/**
 * [PreferenceFragmentCompat] that allows to delete content and how much storage the app is using
 */
class DeleteContentPreferenceFragment : BaseSettingsFragment() {

    /**
     * Shows the drawer, back navigation and the manage-contents entry on this screen.
     */
    override val actionBarOptions: ActionBarOptions
        get() = ActionBarOptions(
            drawerVisible = true,
            backVisible = true,
            manageContentsVisible = true
        )

    override fun setupToolbar() {
        super.setupToolbar()
        this.setToolbarTitle(PersistentDataKeys.delete_content_title)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // The screen's entries, including the delete-content preference, come from a preference
        // resource.
        S2(PreferenceResources.delete_content_preferences)
    }
}
