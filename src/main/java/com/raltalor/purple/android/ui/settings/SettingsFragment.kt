/*
 * Builds the settings screen and keeps its storage and issue-cleanup entries in step with app
 * state. Dependencies are injected in onAttach before super, so they are set by the time
 * onCreatePreferences reads the tracking and consent flags to decide whether the tracking section
 * is added. From onStart to onStop a coroutine listens to content repository events and recomputes
 * storage visibility, which also refreshes the cleanup entries. A change listener on the cleanup
 * mode entry refreshes them again with the newly chosen mode. Taps on the storage, delete-content
 * and additional-info entries are turned into navigation actions.
 */
package com.raltalor.purple.android.ui.settings

import android.content.Context
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import androidx.preference.DropDownPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.raltalor.purple.android.ApplicationComponent
import com.raltalor.purple.android.HasPurpleActivityComponent
import com.raltalor.purple.android.cmp.ConsentManagementPlatformFactory
import com.raltalor.purple.android.config.AppConfigProvider
import com.raltalor.purple.android.content.manager.database.Storage
import com.raltalor.purple.android.kiosk.IssueCleanupManager
import com.raltalor.purple.android.menu.AppMenuManager
import com.raltalor.purple.android.tracking.TrackingManager
import com.raltalor.purple.android.ui.setToolbarTitle
import app.content.ContentRepository
import com.raltalor.purple.android.R
import resources.NavGraphDirections
import androidx.navigation.fragment.NavHostFragment
import app.logging.LoggerHolder
import javax.inject.Inject
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class SettingsFragment : BaseSettingsFragment(),
    PreferenceFragmentCompat.OnPreferenceStartFragmentCallback,
    Preference.OnPreferenceChangeListener {

    @Inject
    lateinit var contentManager: ContentRepository

    @Inject
    lateinit var trackingManager: TrackingManager

    @Inject
    lateinit var consentManagementPlatformFactory: ConsentManagementPlatformFactory

    @Inject
    lateinit var appConfigurationManager: AppConfigProvider

    @Inject
    lateinit var issueCleanupManager: IssueCleanupManager

    @Inject
    lateinit var appMenuManager: AppMenuManager

    private lateinit var purpleActivityComponent: ApplicationComponent

    /** Observes the storages from onStart to onStop. */
    private var storageObserver: Job? = null

    /**
     * Casts the host context directly, so attaching to a host that does not implement
     * HasPurpleActivityComponent throws ClassCastException.
     */
    private fun injectActivityComponent(context: Context) {
        purpleActivityComponent = (context as HasPurpleActivityComponent).purpleActivityComponent
        purpleActivityComponent.inject(this)
    }

    /**
     * Takes the mode as a parameter because onPreferenceChange runs before the new value is
     * stored. Reading it from the manager there would still return the old mode.
     */
    private fun updateCleanupPreferences(issueCleanupMode: IssueCleanupManager.Mode) {
        preferenceScreen?.let {
            val enabled = issueCleanupManager.isEnabled
            val enablePreference = it.findPreference<Preference>(getString(R.string.issueCleanup))
            enablePreference?.setVisible(enabled)
            val modePreference =
                it.findPreference<DropDownPreference>(getString(R.string.issueCleanupMode))
            modePreference?.let { modePref ->
                modePref.setVisible(enabled)
                // Seeds an unset drop-down from the manager's current mode. If that value is not
                // one of the entry values, findIndexOfValue returns -1 and the entry stays unset.
                if (modePref.value == null) {
                    val index = modePref.findIndexOfValue(issueCleanupManager.mode.value)
                    if (index != -1) {
                        modePref.setValueIndex(index)
                    }
                }
            }
            // The count entry shows only in AMOUNT mode and the time entry only in TIME mode. For
            // example, with cleanup enabled and mode TIME, the count is hidden and the time
            // drop-down is shown.
            val numberPreference = it.findPreference<Preference>(getString(R.string.issueCleanupIssueCount))
            numberPreference?.setVisible(
                enabled && issueCleanupMode == IssueCleanupManager.Mode.AMOUNT
            )
            val timePreference = it.findPreference<DropDownPreference>(getString(R.string.issueCleanupTime))
            timePreference?.let { pref ->
                pref.setVisible(
                    enabled && issueCleanupMode == IssueCleanupManager.Mode.TIME
                )
                // maxDays is turned into a string to match the drop-down's string entry values,
                // e.g. 30 becomes "30".
                if (pref.value == null) {
                    val index =
                        pref.findIndexOfValue(issueCleanupManager.maxDays.toString())
                    if (index != -1) {
                        pref.setValueIndex(index)
                    }
                }
            }
        }
    }

    /**
     * Called for the first time when collection starts and again on every repository event. The
     * storage list itself is fetched by the caller.
     */
    private fun updateStoragePreferences(storages: List<Storage>) {
        preferenceScreen?.let {
            val debugEnabled = appConfigurationManager.isDebugEnabled
            val enablePreference = it.findPreference<Preference>(getString(R.string.storage))
            enablePreference?.let { pref ->
                pref.setVisible(debugEnabled)
                pref.setEnabled(debugEnabled)
            }
            // Selection is offered only when there is a choice to make: with one storage it stays
            // hidden even in debug mode.
            val enableStorages = storages.size > 1 && debugEnabled
            val storageListPreference =
                it.findPreference<Preference>(getString(R.string.selectStorageOption))
            storageListPreference?.let { pref ->
                pref.setVisible(enableStorages)
                pref.setEnabled(enableStorages)
            }
            // Refreshes the cleanup entries here too, using the stored mode, so both groups are
            // recomputed together on each storage event.
            updateCleanupPreferences(issueCleanupManager.mode)
        }
    }

    /**
     * Always returns true so every change is accepted and stored. Only the cleanup mode key
     * triggers a refresh.
     */
    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
        if (preference.key == getString(R.string.issueCleanupMode)) {
            // A null newValue becomes the string "null" before parsing.
            updateCleanupPreferences(IssueCleanupManager.Mode.parse(newValue.toString()))
        }
        return true
    }

    override fun onDisplayPreferenceDialog(preference: Preference) {
        if (preference is IssueCleanupIssueCountPreference) {
            // Checks the tag first so a second dialog is not stacked on one that is already
            // showing, e.g. after a quick double tap.
            if (parentFragmentManager.findFragmentByTag("android.support.v14.preference.PreferenceFragment.DIALOG") == null) {
                val key = preference.key
                val dialog = IssueCleanupIssueCountDialogFragment.newInstance(key).apply {
                    // The target fragment lets the dialog reach this fragment once it is shown.
                    setTargetFragment(this@SettingsFragment, 0)
                }
                dialog.show(parentFragmentManager, "android.support.v14.preference.PreferenceFragment.DIALOG")
            }
        } else {
            super.onDisplayPreferenceDialog(preference)
        }
    }

    override fun onResume() {
        super.onResume()
        appMenuManager.setCurrentUrl("purple://app/settings/open")
        setToolbarTitle(R.string.settings)
    }

    override fun onStart() {
        super.onStart()

        // observe storage changes
        storageObserver = lifecycleScope.launch {
            contentManager.observeEvents()
                .map { }
                .onStart { emit(Unit) }
                .onEach { updateStoragePreferences(contentManager.listStorageOptions()) }
                .collect()
        }

        // Registered here and cleared in onStop, so mode changes are handled over the same span as
        // the storage observer.
        val cleanupPreference = preferenceScreen.findPreference<Preference>(getString(R.string.issueCleanupMode))
        cleanupPreference?.setOnPreferenceChangeListener(this)
    }

    override fun onStop() {
        super.onStop()
        storageObserver?.cancel()

        val cleanupPreference = preferenceScreen.findPreference<Preference>(getString(R.string.issueCleanupMode))
        cleanupPreference?.setOnPreferenceChangeListener(null)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // The tracking section is added before the main settings, so it appears first and only
        // when tracking is on and consent management is off.
        if (trackingManager.isTrackingEnabled && !consentManagementPlatformFactory.isConsentManagementEnabled()) {
            addPreferencesFromResource(R.xml.tracking_preferences)
        }
        addPreferencesFromResource(R.xml.settings_preferences)
    }

    override fun onAttach(context: Context) {
        // Injection must come before super.onAttach, because onCreatePreferences, which runs
        // during onCreate, reads the injected managers.
        injectActivityComponent(context)
        super.onAttach(context)
    }

    override fun onPreferenceStartFragment(
        caller: PreferenceFragmentCompat,
        pref: Preference
    ): Boolean {
        // Returning true marks the tap as handled here. Returning false for other keys leaves it
        // to default handling.
        return when (pref.key) {
            getString(R.string.selectStorageOption) -> {
                NavHostFragment.findNavController(this)
                    .navigate(NavGraphDirections.settingsToSelectStorageOption())
                true
            }
            getString(R.string.deleteContentOption) -> {
                NavHostFragment.findNavController(this)
                    .navigate(NavGraphDirections.settingsToDeleteContent())
                true
            }
            getString(R.string.additionalInfo) -> {
                NavHostFragment.findNavController(this)
                    .navigate(NavGraphDirections.settingsToAdditionalInfo())
                true
            }
            else -> {
                false
            }
        }
    }

    companion object : LoggerHolder()
}
