package com.raltalor.purple.android.ui.about

import android.app.Activity
import android.content.Context
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.raltalor.purple.android.commons.utils.ActivityUtils
import databinding.NoticeItemBinding
import de.psdev.licensesdialog.model.Notice
import textutils.HtmlFormatter

class NoticesAdapter(
    context: Context
) : ListAdapter<Notice, NoticesAdapter.NoticeViewHolder>(getDiffCallback()) {

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    private var onNoticeClickListener: ((notice: Notice) -> Unit)? = null

    fun onNoticeClickListener(onNoticeClickListener: (notice: Notice) -> Unit) {
        this.onNoticeClickListener = onNoticeClickListener
    }

    override fun onBindViewHolder(holder: NoticeViewHolder, position: Int) {
        val notice = getItem(position)
        holder.bind(notice)
        // The listener is set on every bind and captures that position's notice, so a recycled row
        // always reports its current item.
        holder.itemView.setOnClickListener { onNoticeClick(notice, it) }
    }

    private fun onNoticeClick(
        notice: Notice,
        view: View
    ) {
        onNoticeClickListener?.invoke(notice)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): NoticeViewHolder {
        return NoticeViewHolder.create(inflater, parent)
    }

    class NoticeViewHolder(
        private val binding: NoticeItemBinding
    ) : RecyclerView.ViewHolder(binding.root) {
        init {
            binding.url.let {
                // Set once per holder, because paint flags stay on the view across rebinds.
                it.paintFlags = it.paintFlags or Paint.UNDERLINE_TEXT_FLAG
            }
        }

        fun bind(notice: Notice) {
            val name = notice.name
            val copyright = notice.copyright
            val urlRaw = notice.url
            binding.name.text = HtmlFormatter.format(name)
            if (copyright != null && copyright.isNotBlank()) {
                binding.noticeCopyright.text = HtmlFormatter.format(copyright)
                binding.noticeCopyright.visibility = View.VISIBLE
            } else {
                binding.noticeCopyright.visibility = View.GONE
            }
            binding.url.text = urlRaw
            binding.url.setOnClickListener { openUrl(urlRaw, it) }
        }

        private fun openUrl(url: String?, view: View) {
            // A null URL is passed on as an empty string. The cast needs the row's context to be
            // an Activity, which here comes from the inflater built from the adapter's context.
            ActivityUtils.openUrl(itemView.context as Activity, url.orEmpty())
        }

        companion object NoticeViewHolderFactory {
            fun create(
                layoutInflater: LayoutInflater,
                parent: ViewGroup
            ): NoticeViewHolder {
                val binding: NoticeItemBinding = NoticeItemBinding.inflate(layoutInflater, parent, false)
                return NoticeViewHolder(binding)
            }
        }
    }
}
