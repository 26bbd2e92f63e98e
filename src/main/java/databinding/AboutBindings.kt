/*
 * Binds the views of the about screen's app_info layout and of each notice_item row by looking
 * them up by id, in the shape that generated view binding would give them.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.raltalor.purple.android.R

/** The views of layout app_info (written by hand in the form view binding gives them). */
class AppInfoBinding(val root: View, val versionInformation: TextView, val copyright: TextView, val notices: RecyclerView) {
    companion object {
        /**
         * Each view is looked up by id under the given view, and the !! makes binding throw a
         * NullPointerException if the layout lacks one of them.
         */
        fun bind(view: View) = AppInfoBinding(view, view.findViewById(R.id.versionInformation)!!, view.findViewById(R.id.copyright)!!, view.findViewById(R.id.notices)!!)
    }
}

/** The views of layout notice_item. */
class NoticeItemBinding(val root: View, val name: TextView, val noticeCopyright: TextView, val url: TextView) {
    companion object {
        fun bind(view: View) = NoticeItemBinding(view, view.findViewById(R.id.name)!!, view.findViewById(R.id.notice_copyright)!!, view.findViewById(R.id.url)!!)

        /**
         * When attachToParent is true, inflate returns the parent rather than the new row, so the
         * lookups then start from the parent.
         */
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            bind(inflater.inflate(R.layout.notice_item, parent, attachToParent))
    }
}
