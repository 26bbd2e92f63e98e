/*
 * A confirmation dialog for moving content between two storages. newInstance stores the source and
 * target under "from" and "to", and onCreate reads both back into lateinit fields. The positive
 * button starts a MoveContentProgressDialogFragment for that pair through ProgressDialogUtils on
 * the activity's fragment manager. The button handler therefore depends on onCreate having run,
 * and creating the fragment without newInstance makes onCreate throw.
 */
package com.raltalor.purple.android.ui.settings

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.raltalor.purple.android.ApplicationComponent
import com.raltalor.purple.android.content.manager.database.Storage
import com.raltalor.purple.android.ui.BaseDialogFragment
import app.logging.LoggerHolder
import com.raltalor.purple.android.R
import dialogs.ProgressDialogUtils

class MoveContentDialogFragment : BaseDialogFragment() {

    lateinit var fromStorage: Storage

    lateinit var toStorage: Storage

    companion object : LoggerHolder() {

        @JvmField
        val TAG: String = MoveContentDialogFragment::class.java.simpleName

        fun newInstance(fromPath: Storage, toPath: Storage): MoveContentDialogFragment {
            val dialog = MoveContentDialogFragment()
            val arguments = Bundle()
            arguments.putParcelable("from", fromPath)
            arguments.putParcelable("to", toPath)
            dialog.arguments = arguments
            return dialog
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireActivity(), R.style.alertDialogTheme)
            .setTitle(R.string.moveContentTitle)
            .setMessage(R.string.moveContentMessage)
            .setNegativeButton(R.string.moveContentNegative, null)
            .setPositiveButton(R.string.moveContentPositive) { dialogInterface, _ ->
                activity?.let {
                    // This is skipped when no activity is attached. The dialog is dismissed only
                    // after the progress dialog has been requested.
                    ProgressDialogUtils.show(it.supportFragmentManager, MoveContentProgressDialogFragment.TAG) {
                        MoveContentProgressDialogFragment.newInstance(fromStorage, toStorage)
                    }
                    dialogInterface.dismiss()
                }
            }
            .create()
    }

    override fun inject(component: ApplicationComponent) {
        component.inject(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If either argument is missing, requireNotNull raises IllegalArgumentException.
        @Suppress("DEPRECATION")
        fromStorage = requireNotNull(requireArguments().getParcelable("from"))

        @Suppress("DEPRECATION")
        toStorage = requireNotNull(requireArguments().getParcelable("to"))
    }
}
