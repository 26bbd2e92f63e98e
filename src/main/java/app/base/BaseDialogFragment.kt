package app.base

import androidx.appcompat.app.AppCompatDialogFragment

/**
 * The base of the app's dialogs: an AppCompat dialog fragment, so its AlertDialogs are themed.
 */
abstract class BaseDialogFragment : AppCompatDialogFragment()
