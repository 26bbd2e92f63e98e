package graphics

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

/** A tinted copy of the drawable; the drawable itself when there is no context. */
fun tintDrawable(context: Context?, drawable: Drawable?, @ColorRes color: Int): Drawable? {
    if (context == null || drawable == null) return drawable
    // mutate() keeps the tint from reaching other drawables loaded from the same resource.
    return DrawableCompat.wrap(drawable.mutate()).also { DrawableCompat.setTint(it, ContextCompat.getColor(context, color)) }
}
