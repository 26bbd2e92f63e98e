package com.raltalor.purple.android.ui.settings

import android.os.Bundle
import com.raltalor.purple.android.ui.ActionBarOptions
import com.raltalor.purple.android.ui.setToolbarTitle
import com.raltalor.purple.android.R

class MoveContentPreferenceFragment : BaseSettingsFragment() {
    override fun onCreatePreferences(savedInstanceState : Bundle?, rootKey: String?) {
        // The screen content comes entirely from the XML resource, which is expected to hold the
        // MoveContentPreference.
        addPreferencesFromResource(R.xml.move_content_preferences)
    }

    override fun onStart() {
        super.onStart()

        // Applied on every start so the title also stays set when the user returns to this screen.
        setToolbarTitle(R.string.moveContent)
    }

    override fun getActionBarOptions(): ActionBarOptions {
        return ActionBarOptions(
                shouldShowUpIcon = true,
                isVisible = true,
                isTitleVisible = true
        )
    }
}
