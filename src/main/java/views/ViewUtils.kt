/*
 * Paints a view's background with a color resource, resolved through the view's own context.
 */
package views

import android.view.View
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

object ViewUtils {
    fun applyColor(view: View, @ColorRes color: Int) {
        view.setBackgroundColor(ContextCompat.getColor(view.context, color))
    }
}
