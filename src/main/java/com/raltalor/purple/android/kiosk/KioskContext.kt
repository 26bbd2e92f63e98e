/*
 * Base class for a kiosk's context that holds the Application and leaves content loading, license
 * notices and attributions to subclasses.
 */
package com.raltalor.purple.android.kiosk

import app.logging.LoggerHolder
import de.psdev.licensesdialog.NoticesXmlParser
import android.app.Application
import android.content.res.Resources
import de.psdev.licensesdialog.model.Notice
import kioskcore.KioskContextSpec

abstract class KioskContext(
    protected val application: Application,
) : KioskContextSpec {

    companion object : LoggerHolder()

    abstract suspend fun loadContent()

    /**
     * The list of notices, containing various 3rd party dependencies of this Kiosk.
     */
    abstract val notices: List<Notice>

    abstract val attributions: Map<String, String>

    protected fun loadNoticesFromResource(resources: Resources, resource: Int): List<Notice> =
        try {
            /**
             * use closes the stream even on failure. The !! turns a null notices list into an
             * exception, so an unreadable resource, a parse error or a missing list is logged and
             * yields an empty list.
             */
            resources.openRawResource(resource).use { stream ->
                NoticesXmlParser.parse(stream).notices
            }!!
        } catch (e: Exception) {
            logger.logErrorWithThrowable(e) { "Error loading notices: ${e.message}" }
            emptyList()
        }
}
