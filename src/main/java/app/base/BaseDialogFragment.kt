package app.base

import android.content.DialogInterface
import androidx.appcompat.app.AppCompatDialogFragment
import app.dialogs.DismissListener

/**
 * The base of the app's dialogs: an AppCompat dialog fragment, so its AlertDialogs are themed.
 * Once dismissed, it tells the parent fragment, else the activity, where it is a [DismissListener].
 */
abstract class BaseDialogFragment : AppCompatDialogFragment() {

    /**
     * The parent fragment is told first; if neither it nor the activity is a listener, nothing is
     * told.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        (parentFragment as? DismissListener ?: activity as? DismissListener)?.onDismiss()
    }
}
