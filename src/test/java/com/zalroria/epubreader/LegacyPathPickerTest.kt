/*
 * Drives LegacyPathPicker in file and folder modes over a temporary tree and reads its page by
 * position: child 0 a text line, child 1 the entry list and child 2 the button that picks the
 * current folder. A pick ends the picker with RESULT_OK and a file URI of the chosen path.
 */
package com.zalroria.epubreader

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.zalroria.legacypathpicker.LegacyPathPicker
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LegacyPathPickerTest {
    @get:Rule val temp = TemporaryFolder()
    private val context: Context = RuntimeEnvironment.getApplication()

    private fun LegacyPathPicker.page() = findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
    /**
     * Entry names in list order, the parent entry ".." first.
     */
    private fun LegacyPathPicker.names() = (page().getChildAt(1) as ListView).adapter.let { adapter -> (0 until adapter.count).map { adapter.getItem(it).toString() } }
    /**
     * populateItems creates the rows so the click has a view; an absent name gives index -1.
     */
    private fun LegacyPathPicker.choose(name: String) = (page().getChildAt(1) as ListView).let { list ->
        shadowOf(list).populateItems(); list.performItemClick(null, names().indexOf(name), 0)
    }

    /**
     * Books holds one file that matches "epub" only when case is ignored and one that matches
     * nothing.
     */
    private fun folder(): File = temp.newFolder("storage").also { root ->
        File(root, "Books").mkdirs()
        File(root, "Books/Novel.EPUB").writeText("book")
        File(root, "Books/notes.txt").writeText("notes")
    }

    @Test fun aFileIsPickedAmongTheFoldersAndTheFilesWithTheGivenExtensions() {
        val root = folder()
        val picker = Robolectric.buildActivity(LegacyPathPicker::class.java, LegacyPathPicker.fileIntent(context, root.path, arrayOf("epub"))).setup().get()
        assertEquals(context.getString(R.string.choose_file), picker.title)
        picker.choose("Books")
        // notes.txt is filtered out and "Novel.EPUB" kept, so extensions match regardless of case.
        assertEquals(listOf("..", "Novel.EPUB"), picker.names())
        picker.choose("Novel.EPUB")
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        assertEquals(Uri.fromFile(File(root, "Books/Novel.EPUB")), shadowOf(picker).resultIntent.data)
    }

    @Test fun theFolderThePersonIsInIsPicked() {
        val root = folder()
        val picker = Robolectric.buildActivity(LegacyPathPicker::class.java, LegacyPathPicker.folderIntent(context, root.path)).setup().get()
        // Folder mode lists folders only.
        assertEquals(listOf("..", "Books"), picker.names())
        picker.choose("Books")
        assertEquals(listOf(".."), picker.names())
        // An empty folder still lists ".." and says it is empty.
        assertEquals(context.getString(R.string.storage_empty_folder), (picker.page().getChildAt(0) as TextView).text)
        (picker.page().getChildAt(2) as Button).performClick()
        assertEquals(Uri.fromFile(File(root, "Books")), shadowOf(picker).resultIntent.data)
    }

    @Test fun anUnreadableFolderSaysSo() {
        // With no start path the picker opens external storage; deleting it first makes that
        // folder unreadable, and the message names its path.
        val storage = Environment.getExternalStorageDirectory().apply { deleteRecursively() }
        val picker = Robolectric.buildActivity(LegacyPathPicker::class.java, LegacyPathPicker.folderIntent(context, null)).setup().get()
        assertEquals(context.getString(R.string.storage_folder_unreadable, storage.path), (picker.page().getChildAt(0) as TextView).text)
    }
}
