package util

import android.content.Context

/**
 * A device counts as a tablet from a smallest width of 600dp on.
 */
fun isTablet(context: Context): Boolean = context.resources.configuration.smallestScreenWidthDp >= 600
