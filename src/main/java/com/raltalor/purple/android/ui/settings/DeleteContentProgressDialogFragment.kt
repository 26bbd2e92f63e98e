/*
 * Shows a dialog that can't be cancelled, runs a deletion for the Storage passed in its arguments
 * and shows how far it has got. newInstance stores the Storage under "from" and onCreate reads it
 * back. onCreateDialog inflates the progress layout and keeps its bar and status text. onStart
 * collects the view model's state flow in lifecycleScope, updates both views on Progress and
 * dismisses on Complete, Error or any exception thrown in the chain.
 */
package com.raltalor.purple.android.ui.settings

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope

import com.raltalor.purple.android.R
import com.raltalor.purple.android.ApplicationComponent
import com.raltalor.purple.android.content.manager.database.Storage
import com.raltalor.purple.android.ui.BaseDialogFragment
import app.logging.LoggerHolder
import pager.ViewModelFactory

import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Dialog showing the progress of deleting content from a storage.
 */
class DeleteContentProgressDialogFragment : BaseDialogFragment() {

    companion object : LoggerHolder() {
        @JvmField
        val TAG: String = DeleteContentProgressDialogFragment::class.java.simpleName

        fun newInstance(fromPath: Storage): DeleteContentProgressDialogFragment {
            return DeleteContentProgressDialogFragment().apply {
                arguments = Bundle().apply {
                    // The key "from" must match the one read in onCreate.
                    putParcelable("from", fromPath)
                }
            }
        }
    }

    private lateinit var fromStorage: Storage

    @Inject
    lateinit var viewModelFactory: ViewModelFactory<DeleteContentProgressDialogViewModel>

    /**
     * Created on first access in onStart, so viewModelFactory must have been set by then.
     */
    private val viewModel: DeleteContentProgressDialogViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(DeleteContentProgressDialogViewModel::class.java)
    }

    var statusText: TextView? = null
        private set
    var progressBar: ProgressBar? = null
        private set

    override fun inject(component: ApplicationComponent) {
        component.inject(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isCancelable = false
        // requireNotNull throws if the arguments hold no "from" entry, so the fragment has to be
        // built through newInstance.
        fromStorage = requireNotNull(requireArguments().getParcelable("from"))
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = ContextThemeWrapper(this.context, R.style.AppTheme)
        val viewRoot = LayoutInflater.from(context).inflate(R.layout.fragment_dialog_progress, null, false).apply {
            // The bar's max is 100 because progress is set below as a percentage rather than a raw
            // count.
            progressBar = findViewById<ProgressBar>(R.id.progressbar_progress_dialog)?.apply { max = 100 }
            statusText = findViewById<TextView>(R.id.status_text_progress_dialog)
        }

        return AlertDialog.Builder(requireActivity(), R.style.AppTheme)
            .setTitle(R.string.deleting_content)
            .setView(viewRoot)
            .setCancelable(false)
            .create()
    }

    override fun onStart() {
        super.onStart()
        // Each onStart calls deleteContent again and launches a new collection in lifecycleScope,
        // which runs until the fragment is destroyed.
        viewModel
            .deleteContent(fromStorage)
            .flowOn(Dispatchers.Default)
            .onEach { state ->
                when (state) {
                    DeleteContentProgressDialogViewModel.UiState.Idle -> {
                        // nothing to show yet
                    }

                    is DeleteContentProgressDialogViewModel.UiState.Progress -> {
                        logger.logDebug { "Progress: $state" }
                        val max = state.max
                        val progress = state.progress

                        progressBar?.apply {
                            isIndeterminate = false
                            // Integer division gives the percentage, e.g. progress 3 of max 8
                            // gives 300 / 8 = 37. A max of 0 throws ArithmeticException, which
                            // reaches the catch below.
                            setProgress(progress * 100 / max)
                        }
                        // The status text shows the raw counts, not the percentage, e.g. 3 and 8.
                        statusText?.apply { text = getString(R.string.progress_delete_content, progress, max) }
                    }

                    DeleteContentProgressDialogViewModel.UiState.Complete -> {
                        logger.logDebug { "Deletion complete" }
                        // dismiss is called once the deletion finishes; Error takes the same path,
                        // so the dialog never stays open waiting on a failed run.
                        dismiss()
                    }

                    is DeleteContentProgressDialogViewModel.UiState.Error -> {
                        // The Error state carries its own throwable, so it is logged here and the
                        // dialog closes without the flow failing.
                        logger.logErrorWithThrowable(state.throwable) { "Error: ${state.throwable.message}" }
                        dismiss()
                    }
                }
            }
            .catch { t ->
                logger.logErrorWithThrowable(t) { "Error: ${t.message}" }
                // The dialog cannot be cancelled, so a failed run closes it here; the state may
                // already be saved when a dismiss in onEach was what failed.
                dismissAllowingStateLoss()
            }
            .launchIn(lifecycleScope)
    }
}
