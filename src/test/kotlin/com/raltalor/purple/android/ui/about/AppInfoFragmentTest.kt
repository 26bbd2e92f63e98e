/*
 * Opens the app info screen and checks three things: the merged and sorted notices list, the
 * version text naming the presenter, and the licence dialog opened by tapping a row.
 */
package com.raltalor.purple.android.ui.about

import com.raltalor.purple.android.ui.idleUntil
import androidx.recyclerview.widget.RecyclerView
import com.raltalor.purple.android.R
import com.raltalor.purple.android.ui.ScreenFixture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AppInfoFragmentTest : ScreenFixture() {

    @Test
    fun listsTheReaderPresenterAndTheMergedNoticesSortedAndOpensALicence() {
        val screen = open<AppInfoFragment>(R.id.appInfoFragment)
        val list = screen.requireView().findViewById<RecyclerView>(R.id.notices)!!
        // The test waits for adapter items and for laid-out child views, because a row is clicked
        // below.
        idleUntil { (list.adapter?.itemCount ?: 0) > 0 && list.childCount > 0 }
        val adapter = list.adapter as NoticesAdapter
        val names = adapter.currentList.map { it.name }

        // The app's own notices and the kiosk's, with the one both name (LicensesDialog) once.
        assertTrue(names.containsAll(listOf("AndroidX", "Dagger", "OkHttp", "Moshi")))
        assertEquals(1, names.count { it == "LicensesDialog" })
        // The names must already be in sorted order.
        assertEquals(names.sorted(), names)
        val version = screen.requireView().findViewById<android.widget.TextView>(R.id.versionInformation)!!.text
        assertTrue(version.contains("1.0.0") && version.contains("KioskContentPresenter stand-in"))

        // Tapping the first row opens an AlertDialog whose message holds the licence text.
        list.getChildAt(0).performClick()
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertTrue(dialog.isShowing)
        val message = dialog.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString()
        assertTrue(message.contains("License"))
    }
}
