package dialogs

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

object ProgressDialogUtils {

    /** Shows the dialog made by the factory under the tag, unless one with that tag is shown already. */
    fun show(fragmentManager: FragmentManager, tag: String, factory: () -> DialogFragment) {
        // The factory runs only when needed, so no dialog is built while one with this tag exists.
        if (fragmentManager.findFragmentByTag(tag) == null) {
            factory().show(fragmentManager, tag)
        }
    }
}
