/*
 * Feeds storage rows to a spinner from its own items list instead of ArrayAdapter's internal one,
 * which is why add, addAll, clear, getItem and getCount are all overridden to use that list.
 * getView and getDropDownView each reuse or inflate a layout, attach a StorageHolder as the view's
 * tag, then call bindView to fill the title and detail text. External storages are labelled by
 * their 1-based position among the external rows, so a row's label depends on the whole list.
 */
package com.raltalor.purple.android.ui.settings

import android.content.Context
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.raltalor.purple.android.content.manager.database.StorageType
import com.raltalor.purple.android.R

class StoragesAdapter(
    context: Context,
) : ArrayAdapter<StorageUsageInfo>(context, android.R.layout.simple_spinner_dropdown_item) {

    /**
     * The title view is required, and the non-null assertion throws if the layout lacks it; the
     * detail view may be absent, in which case bindView skips the detail text.
     */
    class StorageHolder(
        private val itemView: View,
    ) {
        val titleView: TextView = itemView.findViewById(R.id.storageTitle)!!
        val detailView: TextView? = itemView.findViewById(R.id.storageDetails)
    }

    private val items: MutableList<StorageUsageInfo> = mutableListOf()

    private var viewResource = R.layout.storage_item

    private var dropDownResource = R.layout.storage_item

    override fun addAll(collection: Collection<StorageUsageInfo>) {
        items.addAll(collection)
    }

    private fun bindView(view: View, item: StorageUsageInfo) {
        // The cast holds only for views made by createView or createDropDownView, which set this
        // tag; a convertView built any other way would throw here.
        val holder = view.tag as StorageHolder

        holder.titleView.text = item.getStorageLabel()

        // issueCount picks the plural form and is also the first format argument, followed by
        // issue usage, free space and total space as formatted byte strings.
        holder.detailView?.text = context.resources.getQuantityString(
            R.plurals.storageDetails,
            item.issueCount,
            item.issueCount,
            item.issueUsage.formatBytes(),
            item.freeSpace.formatBytes(),
            item.totalSpace.formatBytes(),
        )
    }

    private fun createDropDownView(parent: ViewGroup): View {
        val view = LayoutInflater.from(context).inflate(dropDownResource, parent, false)
        view.tag = StorageHolder(view)
        return view
    }

    private fun createView(parent: ViewGroup): View {
        val view = LayoutInflater.from(context).inflate(viewResource, parent, false)
        view.tag = StorageHolder(view)
        return view
    }

    private fun StorageUsageInfo.getStorageLabel(): CharSequence {
        return when (storage.type) {
            StorageType.INTERNAL -> context.getString(R.string.internalStorageLabel)
            // Example: for rows INTERNAL, A and B, where A and B are external, B gets number 2;
            // indexOf takes the first equal storage, so equal storages share a number.
            StorageType.EXTERNAL -> {
                // 1-based position among the external storages
                val num = items
                    .filter { it.storage.type == StorageType.EXTERNAL }
                    .map { it.storage }
                    .indexOf(storage) + 1

                if (available) {
                    context.resources.getString(R.string.externalStorageLabel, num)
                } else {
                    Html.fromHtml(context.resources.getString(R.string.unavailableExternalStorageLabel, num))
                }
            }
        }
    }

    override fun add(item: StorageUsageInfo?) {
        item?.let { items.add(it) }
    }

    override fun addAll(vararg newItems: StorageUsageInfo) {
        items.addAll(newItems.asList())
    }

    override fun clear() {
        items.clear()
    }

    override fun getItem(position: Int): StorageUsageInfo {
        return items[position]
    }

    /**
     * Returns the live backing list, not a copy.
     */
    fun getItems(): List<StorageUsageInfo> {
        return items
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: createDropDownView(parent)

        bindView(view, items[position])

        return view
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: createView(parent)

        bindView(view, items[position])

        return view
    }

    fun setDropDownResource(resource: Int) {
        dropDownResource = resource
    }

    fun setViewResource(resource: Int) {
        viewResource = resource
    }

    override fun setDropDownViewResource(resource: Int) {
        dropDownResource = resource
    }
}
