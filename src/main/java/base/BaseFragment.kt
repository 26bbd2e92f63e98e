/*
 * Fragment base that passes its layout to Fragment's constructor, so the default view creation
 * inflates it. It turns view creation, view destruction and state saving into hooks that run
 * around the framework's own calls. Injection runs on attach.
 */
package base

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment

/**
 * A fragment with its layout, injected when attached, with hooks for its view's life.
 */
abstract class BaseFragment(@LayoutRes layout: Int) : Fragment(layout) {

    protected abstract fun onInject(context: Context)

    override fun onAttach(context: Context) {
        // Injection runs before super.onAttach, so fields are set before the attach path reads
        // them.
        onInject(context)
        super.onAttach(context)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The hook runs after super, once the view is fully created.
        onCustomViewCreated(view, savedInstanceState)
    }

    open fun onCustomViewCreated(view: View, savedInstanceState: Bundle?) {}

    override fun onDestroyView() {
        // The hook runs before super, while the view still exists.
        onCustomViewDestroyed()
        super.onDestroyView()
    }

    open fun onCustomViewDestroyed() {}

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The hook runs after the framework has saved its own state.
        onCustomSaveInstanceState(outState)
    }

    open fun onCustomSaveInstanceState(outState: Bundle) {}
}
