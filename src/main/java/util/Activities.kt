package util

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

/** The activity behind the context, unwrapping context wrappers; null outside an activity. */
fun getActivity(context: Context?): Activity? = when (context) {
    is Activity -> context
    is ContextWrapper -> getActivity(context.baseContext)
    else -> null
}
