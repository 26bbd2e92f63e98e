package com.raltalor.purple.android.ui.settings

import android.os.Bundle
import com.raltalor.purple.android.ui.ActionBarOptions
import com.raltalor.purple.android.ui.setToolbarTitle
import com.raltalor.purple.android.R

/**
 * [PreferenceFragmentCompat] that allows to delete content and how much storage the app is using
 */
class DeleteContentPreferenceFragment : BaseSettingsFragment() {

    /**
     * Shows the drawer, back navigation and the manage-contents entry on this screen.
     */
    override fun getActionBarOptions() = ActionBarOptions(shouldShowUpIcon = true)

    override fun setupToolbar() {
        super.setupToolbar()
        this.setToolbarTitle(R.string.delete_content_title)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // The screen's entries, including the delete-content preference, come from a preference
        // resource.
        addPreferencesFromResource(R.xml.delete_content_preferences)
    }
}
