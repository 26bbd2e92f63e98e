/*
 * Shows a settings row with a spinner of content storages and a delete button, and opens
 * DeleteContentDialogFragment for the chosen storage. Each bind builds a new adapter and cancels
 * any earlier load. It then reads the storage options on the IO dispatcher, maps them to usage
 * info and fills the spinner on the main thread. The button is enabled only while the selected
 * storage reports issueUsage above zero. The selected storage id goes into the saved-state bundle
 * and is re-selected after every load through pendingState.
 */
package com.raltalor.purple.android.ui.settings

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
import app.logging.LoggerHolder
import com.raltalor.purple.android.R
import com.raltalor.purple.android.HasPurpleActivityComponent
import com.raltalor.purple.android.commons.ktx.createCoroutineScope
import com.raltalor.purple.android.content.manager.database.Storage
import app.content.ContentRepository
import app.content.IssueLookup
import util.getActivity
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onEach

/**
 * Preference providing a spinner listing available content storages to offer the user
 * to delete the content.
 */
class DeleteContentPreference(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int,
    defStyleRes: Int
) : Preference(context, attrs, defStyleAttr, defStyleRes), AdapterView.OnItemSelectedListener {

    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = androidx.preference.R.attr.preferenceStyle
    ) : this(context, attrs, defStyle, 0)

    @Inject
    lateinit var contentManager: ContentRepository

    @Inject
    lateinit var downloadableIssueService: IssueLookup

    private var storageSpinner: Spinner? = null

    private var deleteButton: Button? = null

    private lateinit var storagesAdapter: StoragesAdapter

    /**
     * Restored bundle; it is never cleared, so every later load re-applies the saved selection.
     */
    private var pendingState: Bundle? = null

    /**
     * A SupervisorJob keeps one failed load from cancelling the job, so the scope stays usable for
     * later binds.
     */
    private val job = SupervisorJob()

    private val scope = createCoroutineScope(job, Dispatchers.Main)

    init {
        // Not stored in shared preferences; the selection survives only through
        // onSaveInstanceState and onRestoreInstanceState.
        isPersistent = false
        // Runs in init so the injected fields are set before the first bind; it throws
        // IllegalArgumentException if the activity lacks HasPurpleActivityComponent.
        injectDependencies(context)

        layoutResource = R.layout.preference_delete_content
        widgetLayoutResource = R.layout.preference_delete_content_widget
    }

    private fun injectDependencies(context: Context) {
        val contextActivity = getActivity(context)
        require(contextActivity is HasPurpleActivityComponent) {
            "Cannot use outside of PurpleBaseActivity"
        }
        contextActivity.purpleActivityComponent.inject(this)
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)

        // Clearing the row's own click handling leaves the delete button as the only action.
        holder.itemView.setOnClickListener(null)
        holder.itemView.isClickable = false

        // A new adapter is made on each bind, and the click listener below reads from this
        // instance.
        val newAdapter = context.let {
            StoragesAdapter(it).apply {
                setViewResource(R.layout.storage_item)
                setDropDownResource(R.layout.storage_item)
            }
        }
        storagesAdapter = newAdapter
        storageSpinner = (
            holder.findViewById(
                R.id.storage_spinner
            ) as Spinner
            ).apply {
            onItemSelectedListener = this@DeleteContentPreference
            adapter = storagesAdapter
        }

        val button = (holder.findViewById(R.id.delete_button) as Button).apply {
            // Starts disabled until a load finishes and updateDeleteButtonEnabled runs.
            isEnabled = false
            setOnClickListener {
                val fragmentActivity = getActivity(context) as FragmentActivity
                storageSpinner?.let {
                    val storage = newAdapter.getItem(it.selectedItemPosition).storage
                    DeleteContentDialogFragment.newInstance(storage)
                        .show(fragmentActivity.supportFragmentManager, DeleteContentDialogFragment.TAG)
                }
            }
        }
        deleteButton = button

        // Only children are cancelled, so an older load cannot overwrite the new adapter while the
        // job stays active for launch.
        job.cancelChildren()
        scope.launch(Dispatchers.IO) {
            val storages: List<Storage> = contentManager.listStorageOptions()
            flowOf(storages)
                .mapToStorageUsage(contentManager, downloadableIssueService)
                .onEach {
                    replaceStorages(it)
                    updateDeleteButtonEnabled()
                    pendingState
                        ?.let { bundle -> selectSavedStorage(bundle) }
                }
                .flowOn(Dispatchers.Main)
                .collect()
        }
    }

    override fun onDetached() {
        // Stops a pending load without cancelling the job, so a later bind can launch again.
        job.cancelChildren()
        super.onDetached()
    }

    private fun selectSavedStorage(state: Bundle) {
        val savedStorageId = state.getString(KEY_SOURCE) ?: return
        val index = storagesAdapter.getItems()
            .indexOfFirst { it.storage.id == savedStorageId }

        // If the saved id is no longer listed, indexOfFirst returns -1, which is coerced to 0,
        // selecting the first storage.
        storageSpinner?.setSelection(index.coerceAtLeast(0))
    }

    private fun replaceStorages(storages: List<StorageUsageInfo>) {
        storagesAdapter.clear()
        storagesAdapter.addAll(storages)
        storagesAdapter.notifyDataSetChanged()
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        if (state == null) {
            super.onRestoreInstanceState(state)
            return
        }
        // A non-null state is assumed to be the Bundle built by onSaveInstanceState.
        super.onRestoreInstanceState((state as Bundle).getParcelable(KEY_SUPER_STATE))
        pendingState = state
    }

    override fun onSaveInstanceState(): Parcelable {
        val parcelable = super.onSaveInstanceState()
        val state = Bundle()
        state.putParcelable(KEY_SUPER_STATE, parcelable)

        // KEY_SOURCE is written only for a valid position; with no spinner or selection it is left
        // out, and selectSavedStorage returns early.
        storageSpinner?.selectedItemPosition?.takeIf { it >= 0 }
            ?.let { storagesAdapter.getItem(it).storage.id }
            ?.let { state.putString(KEY_SOURCE, it) }

        return state
    }

    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        // Filters by view id, so only the storage spinner changes the button state.
        if (parent.id == R.id.storage_spinner) {
            updateDeleteButtonEnabled()
        }
    }

    /**
     * The button state is left as it was.
     */
    override fun onNothingSelected(parent: AdapterView<*>) {
    }

    @Suppress("MagicNumber")
    private fun updateDeleteButtonEnabled() {
        val spinner = storageSpinner ?: return

        // The position is clamped to count - 1; for example, position 4 with 3 items reads item 2.
        val count: Int = spinner.adapter?.count ?: 0

        deleteButton?.let {
            // When the position is INVALID_POSITION (-1), the && short-circuits and the adapter is
            // not read. A selected storage with issueUsage 0 disables the button.
            it.isEnabled = spinner.selectedItemPosition != AdapterView.INVALID_POSITION &&
                storagesAdapter
                    .getItem(spinner.selectedItemPosition.coerceAtLeast(0).coerceAtMost(count - 1))
                    .issueUsage > 0
        }
    }

    companion object : LoggerHolder() {

        private const val KEY_SUPER_STATE = "superState"

        private const val KEY_SOURCE = "source"
    }
}
