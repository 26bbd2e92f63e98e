/*
 * Sets a bold span over the first lines of a Spannable.
 */
package spans

import android.graphics.Typeface
import android.text.Spannable
import android.text.Spanned
import android.text.style.StyleSpan

object Spans {

    /** Sets the first lines of the text in bold. */
    fun applyBold(text: Spannable, lines: Int) {
        var end = 0
        repeat(lines) {
            val next = text.indexOf('\n', end)
            end = if (next < 0) text.length else next + 1
        }
        text.setSpan(StyleSpan(Typeface.BOLD), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}
