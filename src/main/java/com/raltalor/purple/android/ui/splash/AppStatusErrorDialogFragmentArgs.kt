package com.raltalor.purple.android.ui.splash

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.navigation.NavArgs
import com.raltalor.purple.android.status.AppGuardResponseCode

/**
 * The error dialog's navigation argument (written by hand in the form Safe Args gives it).
 */
data class AppStatusErrorDialogFragmentArgs(val code: AppGuardResponseCode) : NavArgs {

    /**
     * The key "code" must match fromBundle, which reads it with getSerializable, so
     * AppGuardResponseCode must stay Serializable.
     */
    fun toBundle(): Bundle = bundleOf("code" to code)

    companion object {
        // A missing key or a null value throws IllegalArgumentException.
        @JvmStatic
        fun fromBundle(bundle: Bundle): AppStatusErrorDialogFragmentArgs =
            AppStatusErrorDialogFragmentArgs(
                requireNotNull(bundle.getSerializable("code") as AppGuardResponseCode?) { "Argument \"code\" is missing" }
            )
    }
}
