/*
 * Shows a fixed, themed information alert whose title, message and button all come from string
 * resources; the companion builds instances and exposes the class's simple name as a tag.
 */
package com.raltalor.purple.android.ui.settings

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import app.logging.LoggerHolder
import com.raltalor.purple.android.ApplicationComponent
import com.raltalor.purple.android.ui.BaseDialogFragment
import com.raltalor.purple.android.R

class InfoDialogFragment : BaseDialogFragment() {

    companion object : LoggerHolder() {
        private val TAG = InfoDialogFragment::class.java.simpleName

        val tag: String
            get() = TAG

        fun newInstance(): InfoDialogFragment {
            return InfoDialogFragment().apply { arguments = Bundle() }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A null listener leaves the button only closing the dialog, since AlertDialog dismisses
        // on any button click.
        return AlertDialog.Builder(requireContext(), R.style.dialogTheme)
            .setTitle(R.string.infoDialogTitle)
            .setMessage(R.string.infoDialogMessage)
            .setPositiveButton(R.string.infoDialogButton, null)
            .create()
    }

    /**
     * Left empty because this fragment has no injected fields.
     */
    override fun inject(component: ApplicationComponent) {
    }
}
