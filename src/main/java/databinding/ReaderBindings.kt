package databinding

import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import androidx.viewpager.widget.ViewPager
import com.raltalor.purple.android.R

/** The views of layout fragment_issue_pager (written by hand in the form view binding gives). */
class FragmentIssuePagerBinding(val root: View, val pagerStorytellingPages: ViewPager, val progressPagesLoading: ProgressBar) {
    companion object {
        /**
         * Fails with a NullPointerException if the view lacks either id.
         */
        fun bind(view: View) = FragmentIssuePagerBinding(
            view,
            view.findViewById(R.id.pager_storytelling_pages)!!,
            view.findViewById(R.id.progress_pages_loading)!!
        )
    }
}

/** The views of layout storytelling_error. */
class StorytellingErrorBinding(val containerStorytellingError: View, val buttonStorytellingRetry: Button) {
    companion object {
        /**
         * The view passed in is not kept. The container is found by its id, which may be the view
         * itself or one of its children.
         */
        fun bind(view: View) = StorytellingErrorBinding(
            view.findViewById(R.id.container_storytelling_error)!!,
            view.findViewById(R.id.button_storytelling_retry)!!
        )
    }
}
