package com.raltalor.purple.android.ui.about

import androidx.recyclerview.widget.DiffUtil
import de.psdev.licensesdialog.model.Notice

private val diffCallback = object : DiffUtil.ItemCallback<Notice>() {
    override fun areContentsTheSame(
        oldItem: Notice,
        newItem: Notice
    ): Boolean {
        // Only these fields count as content; a change elsewhere in a notice does not rebind its
        // row.
        return oldItem.copyright == newItem.copyright &&
            oldItem.url == newItem.url &&
            oldItem.license.name == newItem.license.name
    }

    override fun areItemsTheSame(
        oldItem: Notice,
        newItem: Notice
    ): Boolean {
        // Identity is the name, matching the deduplication key used when collecting notices.
        return oldItem.name == newItem.name
    }
}

fun getDiffCallback(): DiffUtil.ItemCallback<Notice> {
    return diffCallback
}
