package device

import android.content.Context
import java.util.Locale

/**
 * Gives the locale the app's resources are shown in now.
 */
class LocaleProvider(private val context: Context) {
    /**
     * Only the first locale of the list is used, read again on every call.
     */
    fun getLocale(): Locale = context.resources.configuration.locales[0]
}
