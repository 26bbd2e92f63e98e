// Stand-in for the storytelling engine's colour parser.
package colors

import android.graphics.Color

object ColorParser {
    /** The colour of "#RRGGBB", "#AARRGGBB" or a colour name; 0 when there is none. */
    fun parse(value: String?): Int =
        try { if (value.isNullOrBlank()) 0 else Color.parseColor(value.trim()) } catch (e: IllegalArgumentException) { 0 }
}
