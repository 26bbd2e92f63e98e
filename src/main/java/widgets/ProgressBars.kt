/*
 * Tints a progress bar's indeterminate animation with a color resource resolved through the bar's
 * context; only the indeterminate tint is set.
 */
package widgets

import android.content.res.ColorStateList
import android.widget.ProgressBar
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

fun setProgressColor(progressBar: ProgressBar, @ColorRes color: Int) {
    progressBar.indeterminateTintList = ColorStateList.valueOf(ContextCompat.getColor(progressBar.context, color))
}
