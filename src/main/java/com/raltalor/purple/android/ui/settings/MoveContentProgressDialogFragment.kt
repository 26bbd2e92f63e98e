/*
 * Shows a non-cancelable progress dialog while the repository moves the packages of one storage to
 * another. newInstance puts both storages in the arguments, and onCreateDialog reads them back. On
 * a fresh creation only, onCreateDialog launches the move in the fragment's lifecycle scope and
 * updates the bar and the text on each progress value. When the flow ends or throws, the dialog
 * dismisses itself, and a failure is only logged.
 */
package com.raltalor.purple.android.ui.settings

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import app.content.ContentRepository
import app.logging.LoggerHolder
import com.raltalor.purple.android.ApplicationComponent
import com.raltalor.purple.android.R
import com.raltalor.purple.android.content.manager.database.Storage
import com.raltalor.purple.android.ui.BaseDialogFragment
import javax.inject.Inject
import kotlinx.coroutines.launch

/**
 * Moves the packages of one storage to another, showing the progress, and closes when done.
 */
class MoveContentProgressDialogFragment : BaseDialogFragment() {

    companion object : LoggerHolder() {
        @JvmField
        val TAG: String = MoveContentProgressDialogFragment::class.java.simpleName

        /**
         * Both storages travel as parcelables under the "from" and "to" keys that onCreateDialog
         * reads back.
         */
        fun newInstance(fromPath: Storage, toPath: Storage) = MoveContentProgressDialogFragment().apply {
            arguments = Bundle().apply {
                putParcelable("from", fromPath)
                putParcelable("to", toPath)
            }
        }
    }

    @Inject
    lateinit var contentRepository: ContentRepository

    override fun inject(component: ApplicationComponent) {
        component.inject(this)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The fragment cannot be cancelled while the move runs, and the builder below sets the
        // dialog non-cancelable as well.
        isCancelable = false
        val view = LayoutInflater.from(requireContext()).inflate(R.layout.fragment_dialog_progress, null, false)
        val progressBar = view.findViewById<ProgressBar>(R.id.progressbar_progress_dialog)!!
        val statusText = view.findViewById<TextView>(R.id.status_text_progress_dialog)!!
        // Only a first creation starts the move, so a dialog recreated from saved state launches
        // no second one.
        if (savedInstanceState == null) {
            val from: Storage = requireNotNull(requireArguments().getParcelable("from"))
            val to: Storage = requireNotNull(requireArguments().getParcelable("to"))
            lifecycleScope.launch {
                try {
                    // The bar takes the percentage: current 3 of total 8 gives 3*100/8 = 37 by
                    // integer division, and a zero total leaves the bar unchanged.
                    contentRepository.switchStorage(contentRepository.listStoragePackages(from), to).collect { progress ->
                        if (progress.total > 0) progressBar.progress = progress.current * 100 / progress.total
                        statusText.text = getString(R.string.progress_move_content, progress.current, progress.total)
                    }
                } catch (e: Exception) {
                    logger.logErrorWithThrowable(e) { "Moving content failed: ${e.message}" }
                }
                // This is reached after the flow completes or after a logged failure, so the
                // dialog closes in either case.
                dismiss()
            }
        }
        return AlertDialog.Builder(requireActivity(), R.style.AppTheme)
            .setTitle(R.string.moving_content)
            .setView(view)
            .setCancelable(false)
            .create()
    }
}
