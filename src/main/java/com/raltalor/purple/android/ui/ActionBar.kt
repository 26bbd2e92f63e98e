package com.raltalor.purple.android.ui

import android.content.Context
import android.os.Bundle
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import base.BaseFragment
import com.raltalor.purple.android.ApplicationComponent
import com.raltalor.purple.android.HasPurpleActivityComponent

/** How a screen wants the action bar: shown or not, with an up arrow, with its title or one of its own. */
data class ActionBarOptions(
    val shouldShowUpIcon: Boolean = false,
    val isVisible: Boolean = true,
    val isTitleVisible: Boolean = true,
    val title: String? = null,
)

/** Applies its host's action bar options to the activity's action bar while the screen is shown. */
class ActionBarDelegate(private val fragment: Fragment, private val host: ActionBarHost) {

    /**
     * Queried on every resume and configuration change, so the options may differ between calls.
     */
    interface ActionBarHost {
        fun getActionBarOptions(): ActionBarOptions

        /**
         * Runs last, after the options are applied, so it can override them.
         */
        fun setupToolbar() {}
    }

    fun onCreate(savedInstanceState: Bundle?) {}

    fun onResume() = apply()

    fun onConfigurationChanged() = apply()

    fun onDestroyView() {}

    /**
     * Does nothing unless the activity is an AppCompatActivity with a support action bar.
     */
    private fun apply() {
        val options = host.getActionBarOptions()
        val actionBar = (fragment.activity as? AppCompatActivity)?.supportActionBar ?: return
        if (options.isVisible) actionBar.show() else actionBar.hide()
        actionBar.setDisplayHomeAsUpEnabled(options.shouldShowUpIcon)
        actionBar.setDisplayShowTitleEnabled(options.isTitleVisible)
        // A null title leaves the activity's current title unchanged.
        options.title?.let { fragment.activity?.title = it }
        host.setupToolbar()
    }
}

/** Shows the string as the title of the screen. */
fun Fragment.setToolbarTitle(@StringRes title: Int) {
    activity?.setTitle(title)
}

/**
 * A screen with its layout, injected from its activity's component, that sets up the action bar
 * when it is shown.
 */
abstract class ActionBarFragment(@LayoutRes layout: Int) : BaseFragment(layout), ActionBarDelegate.ActionBarHost {

    private val actionBarDelegate = ActionBarDelegate(this, this)

    abstract fun injectComponent(component: ApplicationComponent)

    open fun createScreenConfig() = ActionBarOptions()

    override fun getActionBarOptions() = createScreenConfig()

    /**
     * Throws unless the fragment is attached to an activity that implements
     * HasPurpleActivityComponent.
     */
    fun getApplicationComponent() = (requireActivity() as HasPurpleActivityComponent).purpleActivityComponent

    override fun onInject(context: Context) = injectComponent((context as HasPurpleActivityComponent).purpleActivityComponent)

    override fun onResume() {
        super.onResume()
        actionBarDelegate.onResume()
    }
}
