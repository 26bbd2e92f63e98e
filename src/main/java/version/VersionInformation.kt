package version

import android.content.Context
import com.raltalor.purple.android.R
import com.raltalor.purple.android.kiosk.KioskContext
import presenters.PresenterManager

object VersionInformation {

    /** The app's version, then one line for each presenter and each extra line given. */
    fun getVersionInformation(
        context: Context,
        kioskContext: KioskContext,
        presenters: List<PresenterManager.Presenter>,
        extraLines: List<String>
    ): CharSequence {
        // The version line comes first, then one "name version" line per presenter in list order,
        // then the extra lines unchanged.
        val lines = listOf(context.getString(R.string.versionInformation, context.getString(R.string.version), context.getString(R.string.scmVersion))) +
            presenters.map { "${it.name} ${it.version}" } + extraLines
        // Joined with no trailing newline, so with no presenters and no extra lines the result is
        // the version line alone.
        return lines.joinToString("\n")
    }
}
