/*
 * Shows a blocking error dialog for a startup status code passed in through navigation arguments;
 * its only button dismisses the dialog and asks AppInitializationManager to retry initialization.
 */
package com.raltalor.purple.android.ui.splash

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.navigation.fragment.navArgs
import com.raltalor.purple.android.ApplicationComponent
import com.raltalor.purple.android.core.startup.AppInitializationManager
import com.raltalor.purple.android.status.AppGuardResponseCode
import com.raltalor.purple.android.ui.BaseDialogFragment
import javax.inject.Inject
import com.raltalor.purple.android.R

class AppStatusErrorDialogFragment : BaseDialogFragment() {

    @Inject
    lateinit var appInitializationManager: AppInitializationManager

    private val args by navArgs<AppStatusErrorDialogFragmentArgs>()

    private fun onConfirmClicked(di: DialogInterface, i: Int) {
        dismiss()
        appInitializationManager.retryInitialization()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val alertDialog = AlertDialog.Builder(requireContext(), R.style.dialogTheme)
            .setMessage(
                when (args.code) {
                    AppGuardResponseCode.OFFLINE -> R.string.offlineErrorMessage
                    // These codes have no message here and throw, so navigation must pass only
                    // OFFLINE, LOCALE_CHANGED or UNKNOWN.
                    AppGuardResponseCode.FORBIDDEN, AppGuardResponseCode.OK, AppGuardResponseCode.UPDATE_REQUIRED -> throw IllegalStateException()
                    AppGuardResponseCode.LOCALE_CHANGED -> R.string.localeChangedErrorMessage
                    AppGuardResponseCode.UNKNOWN -> R.string.unknownErrorMessage
                }
            )
            .setPositiveButton(R.string.ok) { di, i -> onConfirmClicked(di, i) }
            .create()
        // Cancelling is turned off on both the dialog and the fragment, because DialogFragment
        // applies its own cancelable flag to the dialog; the OK button is then the only way out.
        alertDialog.setCancelable(false)
        alertDialog.setCanceledOnTouchOutside(false)
        isCancelable = false
        return alertDialog
    }

    /**
     * Fills the lateinit manager; reading it before this runs throws.
     */
    override fun inject(component: ApplicationComponent) {
        component.inject(this)
    }
}
