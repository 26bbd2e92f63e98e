/*
 * A confirmation dialog for deleting content from one storage. newInstance packs the Storage into
 * the arguments under "from", and onCreate reads it back into fromStorage. The positive button
 * passes it to a DeleteContentProgressDialogFragment shown through ProgressDialogUtils, while the
 * negative button only closes the dialog. Creating the fragment without newInstance makes onCreate
 * throw.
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

class DeleteContentDialogFragment : BaseDialogFragment() {

    lateinit var fromStorage: Storage

    companion object : LoggerHolder() {

        @JvmField
        val TAG: String = DeleteContentDialogFragment::class.java.simpleName

        fun newInstance(fromPath: Storage): DeleteContentDialogFragment {
            val dialog = DeleteContentDialogFragment()
            val arguments = Bundle()
            arguments.putParcelable("from", fromPath)
            dialog.arguments = arguments
            return dialog
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireActivity(), R.style.alertDialogTheme)
            .setTitle(R.string.deleteContentTitle)
            .setMessage(R.string.deleteContentMessage)
            .setNegativeButton(R.string.deleteContentNegative, null)
            .setPositiveButton(R.string.deleteContentPositive) { dialogInterface, _ ->
                activity?.let {
                    // This runs only while an activity is attached. The progress dialog goes to
                    // the activity's fragment manager rather than this fragment's, so it is not
                    // tied to this dialog being dismissed.
                    ProgressDialogUtils.show(it.supportFragmentManager, DeleteContentProgressDialogFragment.TAG) {
                        DeleteContentProgressDialogFragment.newInstance(fromStorage)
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
        // requireArguments throws when no arguments were set, and requireNotNull throws
        // IllegalArgumentException when "from" is missing.
        @Suppress("DEPRECATION")
        fromStorage = requireNotNull(requireArguments().getParcelable("from"))
    }
}
