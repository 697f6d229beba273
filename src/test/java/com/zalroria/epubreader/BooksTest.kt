/*
 * Tests of importing, listing and reopening books in MainActivity, with epub writing EPUB files
 * and importBook and openReader driving the import and the reader. The results are checked on
 * disk: library.json in filesDir, and each book's folder books/<sha512> holding book.epub and the
 * extracted content. The recent and library lists are read through rows. In each row, child 0 is
 * the cover, child 1 the title button and child 2 the clear-cache view.
 */
package com.zalroria.epubreader

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.LocalStorageProvider

@RunWith(RobolectricTestRunner::class)
class BooksTest {
    @get:Rule val temp = TemporaryFolder()
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs get() = context.getSharedPreferences("lunar_preferences", Context.MODE_PRIVATE)

    /**
     * Each child of book_list must be a LinearLayout; any other child makes the cast throw.
     */
    private fun MainActivity.rows(): List<LinearLayout> = findViewById<LinearLayout>(R.id.book_list).let { list -> (0 until list.childCount).map { list.getChildAt(it) as LinearLayout } }
    /**
     * The titles have no .epub extension, as the assertions expect.
     */
    private fun LinearLayout.title() = (getChildAt(1) as Button).text.toString()
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test fun importCopiesHashesExtractsStoresAndOpensTheBook() {
        val main = startMain().get()
        val source = epub(temp.newFile("Moby.epub"))
        val reader = importBook(main, source)

        val hash = BookIdentity.sha512(source)
        val stored = JSONArray(File(context.filesDir, "library.json").readText()).getJSONObject(0)
        assertEquals(hash, stored.getString("sha512"))
        assertEquals("Moby.epub", stored.getString("fileName"))
        // The folder is named by the hash, so one file always lands in one folder; hashing the
        // stored copy the same way shows it is byte-identical to the source.
        val folder = File(context.filesDir, "books/$hash")
        assertEquals(hash, BookIdentity.sha512(File(folder, "book.epub")))
        assertTrue(File(folder, "content/OEBPS/Text/ch2.xhtml").isFile)
        assertEquals(BookViewActivity::class.java.name, reader.component!!.className)
        assertEquals(hash, JSONObject(reader.getStringExtra(BookViewActivity.EXTRA_BOOK)!!).getString("sha512"))
    }

    @Test fun aFileThatIsNoEpubShowsItsErrorInTheStatusLine() {
        val main = startMain().get()
        main.findViewById<View>(R.id.import_button).performClick()
        val picker = shadowOf(main).nextStartedActivityForResult
        // Takes the same start off the plain started list, so the null check below sees only later
        // starts, such as a reader.
        shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        // A file named .epub that holds plain text, so its extension alone is not enough to pass
        // the import.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(temp.newFile("notes.epub").apply { writeText("plain text") })))
        // The status line leaves the import_book text once the import ends, which happens after
        // this line runs.
        waitFor { main.text(R.id.status_text) != context.getString(R.string.import_book) }
        assertTrue(main.text(R.id.status_text), main.text(R.id.status_text).isNotBlank())
        assertNull(shadowOf(main).nextStartedActivity)
        // No library.json means no book was stored.
        assertFalse(File(context.filesDir, "library.json").exists())
    }

    @Test fun recentListsNewestOpenedFirstWithCoversAndHidesClearedBooks() {
        val main = startMain().get()
        assertEquals(context.getString(R.string.empty_recent), main.text(R.id.empty_text))
        importBook(main, epub(temp.newFile("Old.epub"), cover = true))
        importBook(main, epub(temp.newFile("New.epub")))
        main.findViewById<View>(R.id.recent_button).performClick()

        val rows = main.rows()
        // New is listed first although it was imported second, because the list is ordered by the
        // time a book was last opened.
        assertEquals(listOf("New", "Old"), rows.map { it.title() })
        // Only Old.epub was built with a cover, so only its row's image has a drawable.
        assertNull((rows[0].getChildAt(0) as ImageView).drawable)
        assertNotNull((rows[1].getChildAt(0) as ImageView).drawable)
        assertEquals(View.GONE, main.findViewById<View>(R.id.empty_text).visibility)

        // Child 2 clears the book's cache, which also takes the book off the recent list.
        rows[0].getChildAt(2).performClick()
        waitFor { main.text(R.id.status_text) == context.getString(R.string.book_cache_cleared) }
        assertEquals(listOf("Old"), main.rows().map { it.title() })
    }

    @Test fun clearingTheCacheRemovesTheContentUntilTheBookIsOpenedAgain() {
        val main = startMain().get()
        val source = epub(temp.newFile("Cache.epub"))
        importBook(main, source)
        main.findViewById<View>(R.id.recent_button).performClick()
        val content = File(context.filesDir, "books/${BookIdentity.sha512(source)}/content")
        assertTrue(content.isDirectory)

        main.rows()[0].getChildAt(2).performClick()
        waitFor { main.rows().isEmpty() }
        assertFalse(content.exists())

        // Importing the same file again brings back both the content folder and the row.
        importBook(main, source)
        main.findViewById<View>(R.id.recent_button).performClick()
        assertEquals(listOf("Cache"), main.rows().map { it.title() })
        assertTrue(content.isDirectory)
    }

    @Test fun aRecentRowOpensItsBookAtTheSavedPosition() {
        val main = startMain().get()
        val reader = openReader(importBook(main, epub(temp.newFile("Saved.epub"))))
        reader.get().findViewById<View>(R.id.book_hide_menu) // the reader is up
        val web = reader.get().findViewById<android.webkit.WebView>(R.id.book_webview)
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "books://nextchapter")
        // This moves the reader to chapter index 1, page 3. Pause, stop and destroy then run the
        // reader's whole shutdown before the row reopens the book.
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "books://page/3/7")
        reader.pause().stop().destroy()

        main.findViewById<View>(R.id.recent_button).performClick()
        main.rows()[0].performClick()
        val intent = awaitStarted(main)
        val reopened = openReader(intent).get()
        // The reopened reader loads the second chapter's file.
        assertTrue(shadowOf(reopened.findViewById<android.webkit.WebView>(R.id.book_webview)).lastLoadedUrl.endsWith("/Text/ch2.xhtml"))
        val book = JSONObject(intent.getStringExtra(BookViewActivity.EXTRA_BOOK)!!)
        assertEquals(1, book.getInt("chapterIndex"))
        assertEquals(3, book.getInt("pageIndex"))
    }

    @Test fun theLibraryListsEveryEpubUnderTheFolderPathAndARowImportsIt() {
        val folder = temp.newFolder("library")
        epub(File(folder, "One.epub"))
        // Books in a subfolder and with an upper-case extension are found; notes.txt is not.
        epub(File(folder, "sub/Two.EPUB"))
        File(folder, "notes.txt").writeText("not a book")
        prefs.edit().putString("library_path", folder.path).commit()
        val main = startMain().get()
        main.findViewById<View>(R.id.library_button).performClick()
        waitFor { main.rows().isNotEmpty() }
        // The titles are sorted before comparing, because the listing order is not asserted.
        assertEquals(listOf("One", "Two"), main.rows().map { it.title() }.sorted())

        main.rows().first { it.title() == "Two" }.performClick()
        val reader = awaitStarted(main)
        assertEquals(BookIdentity.sha512(File(folder, "sub/Two.EPUB")), JSONObject(reader.getStringExtra(BookViewActivity.EXTRA_BOOK)!!).getString("sha512"))
    }

    @Test fun theLibraryListsADocumentTree() {
        // Registers LocalStorageProvider so the tree URI below resolves to the temporary folder.
        Robolectric.setupContentProvider(LocalStorageProvider::class.java, LocalStorageProvider.AUTHORITY)
        val folder = temp.newFolder("tree")
        epub(File(folder, "Tree.epub"))
        epub(File(folder, "deeper/Branch.Epub"))
        // The tree's document id is the folder's absolute path.
        prefs.edit().putString("library_tree_uri", DocumentsContract.buildTreeDocumentUri(LocalStorageProvider.AUTHORITY, folder.absolutePath).toString()).commit()
        val main = startMain().get()
        main.findViewById<View>(R.id.library_button).performClick()
        // The list fills later, so the test waits for both rows.
        waitFor { main.rows().size == 2 }
        assertEquals(listOf("Branch", "Tree"), main.rows().map { it.title() }.sorted())

        main.rows().first { it.title() == "Tree" }.performClick()
        val reader = awaitStarted(main)
        assertEquals(BookIdentity.sha512(File(folder, "Tree.epub")), JSONObject(reader.getStringExtra(BookViewActivity.EXTRA_BOOK)!!).getString("sha512"))
    }

    @Test fun theLibraryWithoutAFolderOrWithAnUnreadableOneSaysSo() {
        val main = startMain().get()
        main.findViewById<View>(R.id.library_button).performClick()
        // With no folder set, the message appears at once.
        assertEquals(context.getString(R.string.library_folder_not_set), main.text(R.id.empty_text))

        val missing = File(temp.root, "gone")
        prefs.edit().putString("library_path", missing.path).commit()
        main.findViewById<View>(R.id.library_button).performClick()
        // The unreadable-folder message names the folder's absolute path.
        waitFor { main.text(R.id.empty_text) == context.getString(R.string.storage_folder_unreadable, missing.absolutePath) }
    }
}
