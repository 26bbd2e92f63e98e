/*
 * Robolectric UI tests for the delete-content and move-content settings screens. Each test opens a
 * screen, takes the content repository from its first preference, seeds packages with store, then
 * rebinds the preference list so it reads them. It clicks the screen's button and then the confirm
 * dialog's positive button, and waits with idleUntil because the work finishes asynchronously. The
 * move test then replaces the destination spinner's entries by hand to reach the no-room and
 * no-selection cases.
 */
package com.raltalor.purple.android.ui.settings

import com.raltalor.purple.android.ui.idleUntil
import android.content.DialogInterface
import android.widget.Button
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.raltalor.purple.android.R
import com.raltalor.purple.android.content.manager.database.ContentPackage
import com.raltalor.purple.android.content.manager.database.PackageBundle
import com.raltalor.purple.android.ui.ScreenFixture
import android.os.Environment
import androidx.room.Room
import com.raltalor.purple.android.content.FileState
import com.raltalor.purple.android.content.manager.database.ChecksumType
import com.raltalor.purple.android.content.manager.database.ContentDatabase
import com.raltalor.purple.android.content.manager.database.Storage
import content.PackageFile
import java.io.File
import org.robolectric.shadows.ShadowEnvironment
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StorageContentTest : ScreenFixture() {

    init {
        // Marks the app's external files directory as mounted before any test runs; the move test
        // destructures listStorages into an internal and an external storage.
        ShadowEnvironment.setExternalStorageState(application.getExternalFilesDir(null)!!, Environment.MEDIA_MOUNTED)
    }

    /** Stores a package of one file of the given text on the storage, as a download leaves it. */
    private fun store(repository: app.content.ContentRepository, storage: Storage, id: String, text: String) = runBlocking {
        // The package and its one bundle are registered first; the file path id/1/1.pkar below
        // reuses the id and the "1" and "1.pkar" values given to the bundle here.
        repository.insertPackage(storage, ContentPackage(id, 1), listOf(PackageBundle(id, "1", "1.pkar")))
        // Parent directories are made before writing; the length read afterwards is the size of
        // the written text, e.g. 5 bytes for "pages".
        val file = File(storage.path, "$id/1/1.pkar").apply { parentFile!!.mkdirs(); writeText(text) }
        // A separate Room handle on the file "content.db" writes the file row; it is closed
        // straight after so no second connection stays open.
        val database = Room.databaseBuilder(application, ContentDatabase::class.java, "content.db").build()
        // The row records the file as DOWNLOADED with its real size, path and URI and
        // ChecksumType.NONE.
        database.contentDao().upsertFiles(listOf(PackageFile("1", "1.pkar", file.length(), FileState.DOWNLOADED, file.path, file.toURI().toString(), null, ChecksumType.NONE, id)))
        database.close()
    }

    /**
     * Waits until the fragment's view holds the button and it is enabled, so the click that
     * follows does not land on a button that is still disabled while the screen loads.
     */
    private fun <T : androidx.preference.PreferenceFragmentCompat> T.button(id: Int): Button {
        idleUntil { view?.findViewById<Button>(id)?.isEnabled == true }
        return view!!.findViewById(id)!!
    }

    @Test
    fun deletesTheContentOfAStorageWithProgressToTheEnd() {
        val screen = open<DeleteContentPreferenceFragment>(R.id.deleteContentPreferenceFragment)
        val preference = screen.preferenceScreen.getPreference(0) as DeleteContentPreference
        val repository = preference.contentManager
        // The first listed storage is used as the internal one.
        val internal = runBlocking { repository.listStorages().first() }
        store(repository, internal, "issue-1", "pages")
        store(repository, internal, "issue-2", "more pages")
        // Rebinding the list makes the preference read the storages again and see the two packages
        // just stored.
        screen.listView.adapter!!.notifyDataSetChanged()

        screen.button(R.id.delete_button).performClick()
        val confirm = shown<DialogFragment>(DeleteContentDialogFragment.TAG)
        (confirm.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val progress = shown<DeleteContentProgressDialogFragment>(DeleteContentProgressDialogFragment.TAG)
        // Waits until the progress dialog reports it is being removed or is already gone, so the
        // checks below see its final values either way.
        idleUntil { progress.isRemoving || activity.supportFragmentManager.findFragmentByTag(DeleteContentProgressDialogFragment.TAG) == null }

        // Two packages stored and two deleted: the bar ends at 100 and the status reads done over
        // total.
        assertEquals(100, progress.progressBar!!.progress)
        assertEquals("2/2", progress.statusText!!.text.toString())
        assertEquals(emptyList<ContentPackage>(), runBlocking { repository.listStoragePackages(internal) })
        // The list shows the freed space after a new bind.
        screen.listView.adapter!!.notifyDataSetChanged()
        // The cast is nullable because the spinner can have no selection while it rebinds; the
        // wait ends once the selected storage counts zero issues.
        idleUntil { (screen.view!!.findViewById<Spinner>(R.id.storage_spinner)!!.selectedItem as StorageUsageInfo?)?.issueCount == 0 }
    }

    @Test
    fun movesContentOnlyWhenTheDestinationHasRoom() {
        val screen = open<MoveContentPreferenceFragment>(R.id.moveContentPreferenceFragment)
        val preference = screen.preferenceScreen.getPreference(0) as MoveContentPreference
        val repository = preference.contentManager
        val (internal, external) = runBlocking { repository.listStorages() }
        store(repository, internal, "issue-1", "pages")
        screen.listView.adapter!!.notifyDataSetChanged()

        // The destination's free space is larger than the package.
        screen.button(R.id.moveButton).performClick()
        val confirm = shown<DialogFragment>(MoveContentDialogFragment.TAG)
        (confirm.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The move runs asynchronously, so the test polls until the external storage lists a
        // package, then checks that the file's text arrived intact.
        idleUntil { runBlocking { repository.listStoragePackages(external) }.isNotEmpty() }
        assertEquals("pages", File(external.path, "issue-1/1/1.pkar").readText())
        // The second move only starts once the first move's progress dialog has closed.
        idleUntil { activity.supportFragmentManager.findFragmentByTag(MoveContentProgressDialogFragment.TAG) == null }

        // Back the other way, to a destination with no free space.
        val full = StorageUsageInfo(internal.copy(freeSpace = 1), 1, 1, 0, 0, true)
        val adapter = screen.view!!.findViewById<Spinner>(R.id.destSpinner)!!.adapter as StoragesAdapter
        // Waits for the screen's own load of both storages, so that load cannot refill the adapter
        // after the entries are set by hand.
        idleUntil { adapter.count == 2 }
        adapter.clear()
        // External comes first and the full internal entry second; with these entries the click
        // shows an InfoDialogFragment, as the assertion checks.
        adapter.addAll(StorageUsageInfo(external, 1, 1, 1, 5, true), full)
        adapter.notifyDataSetChanged()
        screen.button(R.id.moveButton).performClick()
        assertTrue(shown<DialogFragment>(InfoDialogFragment.tag) is InfoDialogFragment)

        // Before the storages are listed the spinners have no selection, and the state still saves.
        adapter.clear()
        adapter.notifyDataSetChanged()
        // With the adapter empty, the source spinner ends with no selection, INVALID_POSITION.
        idleUntil { screen.view!!.findViewById<Spinner>(R.id.sourceSpinner)!!.selectedItemPosition == Spinner.INVALID_POSITION }
        // Saving state with no selection must complete without throwing; nothing is asserted after
        // it.
        screen.preferenceScreen.saveHierarchyState(android.os.Bundle())
    }
}
