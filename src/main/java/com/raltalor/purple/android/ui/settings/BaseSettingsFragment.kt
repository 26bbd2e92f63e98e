/*
 * Settings screens build on this preference fragment, which owns an ActionBarDelegate and paints
 * the preference list with the settings background color. The delegate is created in onCreate and
 * then receives the resume, configuration-change and view-destruction events. Because the delegate
 * is lateinit and only assigned in onCreate, every other callback here relies on onCreate having
 * run first.
 */
package com.raltalor.purple.android.ui.settings

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceFragmentCompat
import com.raltalor.purple.android.ui.ActionBarDelegate
import com.raltalor.purple.android.ui.ActionBarOptions
import com.raltalor.purple.android.R

abstract class BaseSettingsFragment : PreferenceFragmentCompat(), ActionBarDelegate.ActionBarHost {

    private lateinit var actionBarDelegate: ActionBarDelegate

    override fun getActionBarOptions(): ActionBarOptions {
        // Subclasses inherit these options with the single flag set to true, and can override this
        // method to change it.
        return ActionBarOptions(true)
    }

    override fun onResume() {
        super.onResume()
        actionBarDelegate.onResume()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        actionBarDelegate.onConfigurationChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment is passed for both constructor arguments, since it is also the
        // ActionBarHost that supplies getActionBarOptions.
        actionBarDelegate = ActionBarDelegate(this, this)
        actionBarDelegate.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        view.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.settingsBackground))
        return view
    }

    override fun onDestroyView() {
        // The delegate is told before super tears the view down, which reverses the order used in
        // the other callbacks.
        actionBarDelegate.onDestroyView()
        super.onDestroyView()
    }
}
