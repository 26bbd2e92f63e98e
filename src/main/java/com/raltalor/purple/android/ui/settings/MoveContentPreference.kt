/*
 * Shows a settings row with two storage spinners and a move button, and opens a move dialog for
 * the chosen source and destination. On each bind it rebuilds one adapter shared by both spinners
 * and then loads the storage list on an IO dispatcher. Each loaded list is applied on the main
 * thread in a fixed order: fill the adapter, set the button state, then reapply any saved
 * selection. The button is enabled only when the two spinners differ and the source holds movable
 * content. All coroutines run as children of one SupervisorJob, which is cancelled on rebind and
 * on detach.
 */
package com.raltalor.purple.android.ui.settings

import app.logging.LoggerHolder
import com.raltalor.purple.android.R
import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.Spinner
import androidx.fragment.app.FragmentActivity
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import app.content.ContentRepository
import app.content.IssueLookup
import com.raltalor.purple.android.HasPurpleActivityComponent
import com.raltalor.purple.android.commons.ktx.createCoroutineScope
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.flowOf
import util.getActivity

class MoveContentPreference @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.preference.R.attr.preferenceStyle,
    defStyleRes: Int = 0
) : Preference(context, attrs, defStyleAttr, defStyleRes), AdapterView.OnItemSelectedListener {
    /**
     * Set in the init block through the activity component, so it is ready before any bind or
     * click uses it.
     */
    @Inject
    lateinit var contentManager: ContentRepository

    @Inject
    lateinit var downloadableIssueService: IssueLookup

    private var sourceSpinner: Spinner? = null
    private var destSpinner: Spinner? = null
    private var moveButton: Button? = null
    private lateinit var storagesAdapter: StoragesAdapter
    /**
     * Parent of every launched coroutine; only its children are ever cancelled, so the job stays
     * active and the scope can launch again after a rebind.
     */
    private val job = SupervisorJob()
    private val scope = createCoroutineScope(job, Dispatchers.Main)
    /**
     * Bundle from onRestoreInstanceState; it is reapplied after every storage list load.
     */
    private var pendingState: Bundle? = null
    /** The running check of the selected source, replaced by each new selection. */
    private var buttonStateCheck: Job? = null

    init {
        // The selection is not stored as a preference value; it survives only through
        // onSaveInstanceState and onRestoreInstanceState.
        isPersistent = false
        // The host activity must implement HasPurpleActivityComponent, or require throws
        // IllegalArgumentException while the preference is being constructed.
        injectComponent(context)
        setLayoutResource(R.layout.move_content_layout)
        widgetLayoutResource = R.layout.move_content_widget_layout
    }

    private fun injectComponent(context: Context) {
        val activity = getActivity(context)
        require(activity is HasPurpleActivityComponent) { "Cannot use outside of PurpleBaseActivity" }
        activity.purpleActivityComponent.inject(this)
    }

    /**
     * Maps the saved storage ids back to positions in the current adapter list. If an id is absent
     * or no longer listed, indexOfFirst yields -1.
     */
    private fun restoreSelection(state: Bundle) {
        val sourceStorageId = state.getString("source")
        val destStorageId = state.getString("dest")

        storagesAdapter.getItems().apply {
            sourceSpinner?.setSelection(indexOfFirst { it.storage.id == sourceStorageId })
            destSpinner?.setSelection(indexOfFirst { it.storage.id == destStorageId })
        }
    }

    private fun updateButtonState() {
        val sourceSpinner = sourceSpinner ?: return
        val destSpinner = destSpinner ?: return
        val moveButton = moveButton ?: return

        // Clamps the source position into the list, so a position of -1 with three storages
        // becomes 0.
        val sourceIndex = sourceSpinner.selectedItemPosition.coerceIn(0, storagesAdapter.count - 1)
        // Cancels the previous check so a slower, older result cannot overwrite the button state
        // for the newer selection.
        buttonStateCheck?.cancel()

        // Both spinners share one adapter, so equal positions mean the same storage, and moving
        // onto itself is never offered.
        if (sourceSpinner.selectedItemPosition != destSpinner.selectedItemPosition) {
            val sourceItem = sourceSpinner.getItemAtPosition(sourceIndex) as StorageUsageInfo
            buttonStateCheck = scope.launch {
                // The button is only enabled if the source storage holds something to move
                val destinations = loadStorageTargets(
                        storageManager = contentManager,
                        issueService = downloadableIssueService,
                        sourceStorage = sourceItem.storage
                )

                // Runs on the main thread because the scope uses Dispatchers.Main, so the view can
                // be touched here.
                moveButton.isEnabled = destinations.isNotEmpty()
            }
        } else {
            moveButton.isEnabled = false
        }
    }

    /**
     * Replaces the shared adapter's contents, which refreshes both spinners at once.
     */
    private fun updateStorages(storages: List<StorageUsageInfo>) {
        storagesAdapter.clear()
        storagesAdapter.addAll(storages)
        storagesAdapter.notifyDataSetChanged()

        sourceSpinner?.let { sourceSpinner ->
            destSpinner?.let { destSpinner ->
                // Initialize spinner selections
                if (sourceSpinner.selectedItemPosition == AdapterView.INVALID_POSITION) {
                    sourceSpinner.setSelection(0)
                }
                if (destSpinner.selectedItemPosition == AdapterView.INVALID_POSITION) {
                    // With three storages this gives 1, so the destination starts on the second
                    // entry. With one storage, 1 % 1 = 0, so both spinners select the same entry
                    // and the button stays disabled.
                    destSpinner.setSelection(1 % storages.size)
                }
            }
        }
    }

    /**
     * Every bind creates a new adapter and looks up the views again, so the fields always point at
     * the views currently bound.
     */
    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)

        holder.itemView.apply {
            // The row itself does not react to clicks
            setOnClickListener(null)
            isClickable = false

            // Set up the adapter shared by both spinners
            val adapter = StoragesAdapter(this@MoveContentPreference.context)
            adapter.setViewResource(R.layout.storage_item)
            adapter.setDropDownResource(R.layout.storage_item)
            storagesAdapter = adapter

            // Initialize the spinners
            sourceSpinner = findViewById<Spinner>(R.id.sourceSpinner)!!.apply {
                onItemSelectedListener = this@MoveContentPreference
                setAdapter(adapter)
            }
            destSpinner = findViewById<Spinner>(R.id.destSpinner)!!.apply {
                onItemSelectedListener = this@MoveContentPreference
                setAdapter(adapter)
            }

            // Initialize the move button
            moveButton = findViewById<Button>(R.id.moveButton)!!.apply {
                isEnabled = false
                setOnClickListener {
                    // The dialogs need a FragmentActivity for its supportFragmentManager.
                    val activity = getActivity(context) as FragmentActivity
                    // Reads the selection at click time, not when the listener was set up.
                    val sourceItem = sourceSpinner?.let {
                        adapter.getItem(it.selectedItemPosition)
                    } ?: return@setOnClickListener
                    val destItem = destSpinner?.let {
                        adapter.getItem(it.selectedItemPosition)
                    } ?: return@setOnClickListener

                    // loadMovableContent returns pairs whose second value is summed as the size to
                    // move.
                    scope.launch {
                        // Sum up the size of the content stored on the source storage
                        val totalUsage = loadMovableContent(
                                contentManager,
                                downloadableIssueService,
                                sourceItem.storage
                        ).asSequence().map { it.second }.sum()

                        // The move is only offered when the destination's free space is greater
                        // than the summed size of the movable content. Otherwise the
                        // not-enough-space dialog is shown instead.
                        if (destItem.freeSpace > totalUsage) {
                            // For example, 5,000 free against 3,000 of content shows this dialog,
                            // while 3,000 free against 3,000 of content shows the info dialog.
                            val dialog = MoveContentDialogFragment.newInstance(
                                    fromPath = sourceItem.storage,
                                    toPath = destItem.storage
                            )

                            dialog.show(activity.supportFragmentManager, MoveContentDialogFragment.TAG)
                        } else {
                            InfoDialogFragment.newInstance().show(activity.supportFragmentManager, InfoDialogFragment.tag)
                        }
                    }
                }
            }
        }

        // Restart loading of the storage list
        job.cancelChildren()
        // Both the listing and the usage mapping run off the main thread. Each result is then
        // moved onto Main before any view is touched.
        scope.launch(Dispatchers.IO) {
            flowOf(contentManager.listStorages()).mapToStorageUsage(contentManager, downloadableIssueService).collect {
                withContext(Dispatchers.Main) {
                    // Update storage list
                    updateStorages(it)

                    // Update button state
                    updateButtonState()

                    // Runs after updateStorages because the saved ids can only be matched to
                    // positions once the new list is in the adapter.
                    pendingState?.let { restoreSelection(it) }
                }
            }
        }
    }

    override fun onDetached() {
        // Stops storage loading and button checks that would otherwise touch views after detach.
        job.cancelChildren()
        super.onDetached()
    }

    /**
     * Expects the Bundle built by onSaveInstanceState; any other non-null Parcelable fails the
     * cast.
     */
    override fun onRestoreInstanceState(state: Parcelable?) {
        if (state != null) {
            val restored = state as Bundle

            super.onRestoreInstanceState(restored.getParcelable("superState"))
            // Kept for later instead of applied now, because the spinners have no items until a
            // storage load finishes.
            pendingState = restored
        } else {
            super.onRestoreInstanceState(state)
        }
    }

    /**
     * Stores storage ids rather than positions, so the selection can be matched even if the
     * reloaded list is in a different order.
     */
    override fun onSaveInstanceState(): Parcelable? {
        val superState = super.onSaveInstanceState()
        // A spinner has no selection (position -1) until the storages are loaded.
        val sourceId = sourceSpinner?.selectedItemPosition?.takeIf { it >= 0 }?.let {
            storagesAdapter.getItem(it).storage.id
        }
        val destId = destSpinner?.selectedItemPosition?.takeIf { it >= 0 }?.let {
            storagesAdapter.getItem(it).storage.id
        }

        return Bundle().apply {
            putParcelable("superState", superState)
            putString("source", sourceId)
            putString("dest", destId)
        }
    }

    /**
     * Both spinners use this listener, so a change on either side rechecks the button.
     */
    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        when (parent.id) {
            R.id.sourceSpinner, R.id.destSpinner -> {
                updateButtonState()
            }
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
        // Do nothing
    }

    companion object : LoggerHolder()
}
