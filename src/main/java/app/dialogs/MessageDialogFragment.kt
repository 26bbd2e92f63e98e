/*
 * Shows a themed alert dialog with a title and message taken from string resources and a single
 * cancel button. newInstance stores the resource ids in the fragment arguments, and the title and
 * message getters resolve them when onCreateDialog builds the dialog, so the fragment must be
 * created through newInstance or given the same arguments.
 */
package app.dialogs

import android.annotation.SuppressLint
import app.base.BaseDialogFragment
import com.raltalor.purple.android.R
import app.logging.LoggerHolder
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.widget.TextView
import androidx.appcompat.app.AlertDialog

class MessageDialogFragment : BaseDialogFragment() {

    /**
     * Resolves on each access; requireArguments throws if no arguments were set.
     */
    private val message: String
        get() = getString(requireArguments().getInt(ARG_MESSAGE))

    private val title: String
        get() = getString(requireArguments().getInt(ARG_TITLE))

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireActivity(), R.style.dialogTheme)
            .setTitle(title)
        val inflater = LayoutInflater.from(ContextThemeWrapper(requireContext(), R.style.dialogTheme))
        // A null parent is passed because AlertDialog attaches the view itself through setView.
        @SuppressLint("InflateParams")
        val view = inflater.inflate(R.layout.dialog_message, null)
        val messageView: TextView = view.findViewById(R.id.messageText)!!
        messageView.text = message
        return builder
            .setView(view)
            .setNegativeButton(R.string.cancel, this::cancelDialog)
            .create()
    }

    /**
     * Matches the DialogInterface.OnClickListener shape so it can be passed as a method reference.
     */
    private fun cancelDialog(dialog: DialogInterface, id: Int) {
        dialog.cancel()
    }

    companion object Factory : LoggerHolder() {

        val TAG: String = MessageDialogFragment::class.java.simpleName

        private const val ARG_ID = "ARG_ID"
        private const val ARG_TITLE = "ARG_TITLE"
        private const val ARG_MESSAGE = "ARG_MESSAGE"

        fun newInstance(id: String, title: Int, message: Int): MessageDialogFragment {
            val fragment = MessageDialogFragment()
            val args = Bundle()
            args.putString(ARG_ID, id)
            args.putInt(ARG_TITLE, title)
            args.putInt(ARG_MESSAGE, message)
            fragment.arguments = args
            return fragment
        }
    }
}
