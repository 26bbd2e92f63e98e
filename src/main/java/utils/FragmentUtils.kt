package utils

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.util.TypedValue
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/** Pops every entry of the back stack. */
fun clearBackStack(fragmentManager: FragmentManager) {
    if (fragmentManager.backStackEntryCount > 0) {
        // Popping the first entry inclusively removes every entry. The immediate pop has finished
        // when this returns. An empty stack is left alone.
        fragmentManager.popBackStackImmediate(fragmentManager.getBackStackEntryAt(0).id, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }
}

/**
 * The result is truncated: 1.5dp at a density of 2.625 is 3.94px, which gives 3.
 */
fun dpToPx(context: Context, dp: Float): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics).toInt()

/** True when the activity's action bar lies over its content. */
fun hasActionBarOverlay(activity: Activity): Boolean =
    (activity as? AppCompatActivity)?.supportActionBar?.let { it.isShowing && it.hideOffset == 0 && activity.window.hasFeature(androidx.appcompat.app.AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR_OVERLAY) } ?: false

/** True when no fragment was added after this one in its manager, and the same holds for its parents. */
fun isFragmentOnTop(fragment: Fragment): Boolean {
    // Hidden fragments are skipped, and the manager's list order is taken as the order they were
    // added.
    val fragments = fragment.parentFragmentManager.fragments.filter { it.isVisible }
    if (fragments.lastOrNull() != fragment) return false
    // A fragment with no parent ends the climb as on top.
    return fragment.parentFragment?.let { isFragmentOnTop(it) } ?: true
}

/**
 * Small and normal screen layouts count as small; a null context counts as not small.
 */
fun isSmallScreen(context: Context?): Boolean =
    context != null && (context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_NORMAL

/** Shows the dialog that create makes, unless one with the tag is shown already. */
fun showDialogOnce(fragmentManager: FragmentManager, tag: String, create: () -> DialogFragment) {
    // The tag marks the shown dialog, so a second call while it is present adds nothing.
    if (fragmentManager.findFragmentByTag(tag) == null) {
        create().show(fragmentManager, tag)
    }
}

object BundleUtils {
    /** Same keys with equal values, nested bundles compared the same way. */
    fun bundlesEqual(first: Bundle, second: Bundle): Boolean =
        first.keySet() == second.keySet() && first.keySet().all { key ->
            @Suppress("DEPRECATION")
            val a = first.get(key)
            @Suppress("DEPRECATION")
            val b = second.get(key)
            // Nested bundles are compared the same way. Other values use equals, so two arrays
            // with the same elements count as different unless they are the same instance.
            if (a is Bundle && b is Bundle) bundlesEqual(a, b) else a == b
        }
}
