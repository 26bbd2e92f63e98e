package com.raltalor.purple.android.ui

import android.content.Context
import com.raltalor.purple.android.ApplicationComponent
import com.raltalor.purple.android.HasPurpleActivityComponent

/**
 * A dialog that is injected from its activity's component when it is attached.
 */
abstract class BaseDialogFragment : app.base.BaseDialogFragment() {

    abstract fun inject(component: ApplicationComponent)

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Runs after super.onAttach. The cast throws if the context does not implement
        // HasPurpleActivityComponent.
        inject((context as HasPurpleActivityComponent).purpleActivityComponent)
    }
}
