package com.raltalor.purple.android.kiosk

import android.app.Application
import com.raltalor.purple.android.R
import de.psdev.licensesdialog.model.Notice
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The kiosk of this app: its notices come from its raw notices file, kiosk_notices, and each
 * notice's copyright is its attribution.
 */
class PurpleKioskContext(
    application: Application,
    private val noticesResource: Int = R.raw.kiosk_notices,
) : KioskContext(application) {

    override val notices: List<Notice> by lazy { loadNoticesFromResource(application.resources, noticesResource) }

    override val attributions: Map<String, String>
        get() = notices.filter { it.copyright != null }.associate { it.name to it.copyright }

    /** Reads the notices off the main thread. */
    override suspend fun loadContent() {
        withContext(Dispatchers.IO) { notices }
    }
}
