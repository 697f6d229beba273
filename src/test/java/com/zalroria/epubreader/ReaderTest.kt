package com.zalroria.epubreader

import android.app.AlertDialog
import android.content.Context
import android.os.Looper
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ReaderTest {
    @get:Rule val temp = TemporaryFolder()
    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var main: MainActivity

    @Before fun start() { main = startMain().get() }

    /**
     * Each name gives the generated book its own content and so its own hash.
     */
    private fun open(toc: String? = null, name: String = "Book.epub") = openReader(importBook(main, epub(temp.newFile(name), toc = toc))).windowFocusChanged(true).get()
    private val BookViewActivity.web get() = findViewById<WebView>(R.id.book_webview)
    private fun BookViewActivity.report(url: String) = shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, url)
    private fun BookViewActivity.chapterFile() = shadowOf(web).lastLoadedUrl.substringAfterLast('/')
    private fun BookViewActivity.lastScript() = shadowOf(web).lastEvaluatedJavascript
    /**
     * First record of the library file, the book imported first in the test.
     */
    private fun stored() = JSONArray(File(context.filesDir, "library.json").readText()).getJSONObject(0)
    private fun latestDialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    private fun AlertDialog.press(button: Int) { getButton(button).performClick(); shadowOf(Looper.getMainLooper()).idle() }
    private fun touch(view: View, action: Int, x: Float, y: Float) = view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    @Test fun pagesTurnByKeysSwipeAndWheelAndReportsMoveBetweenChapters() {
        val reader = open()
        assertEquals("ch1.xhtml", reader.chapterFile())
        reader.report("books://page/2/5")
        assertEquals(2, stored().getInt("pageIndex"))

        // P, Page Down and Enter turn forward; Q and Page Up turn back.
        for ((key, direction) in listOf(KeyEvent.KEYCODE_P to 1, KeyEvent.KEYCODE_Q to -1, KeyEvent.KEYCODE_PAGE_DOWN to 1, KeyEvent.KEYCODE_PAGE_UP to -1, KeyEvent.KEYCODE_ENTER to 1)) {
            reader.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key))
            assertEquals("if(window.__ebookTurn)window.__ebookTurn($direction);", reader.lastScript())
        }
        touch(reader.web, MotionEvent.ACTION_DOWN, 300f, 400f); touch(reader.web, MotionEvent.ACTION_MOVE, 200f, 400f)
        // Evaluating an empty script clears the last one, so the turn asserted next must come from
        // lifting the finger after a 200 pixel leftward drag.
        reader.web.evaluateJavascript("", null)
        touch(reader.web, MotionEvent.ACTION_UP, 100f, 400f)
        assertEquals("if(window.__ebookTurn)window.__ebookTurn(1);", reader.lastScript())
        reader.web.evaluateJavascript("", null)
        // Three mouse wheel events with a vertical scroll of +1 end in a backward turn.
        repeat(3) {
            val coords = MotionEvent.PointerCoords().apply { setAxisValue(MotionEvent.AXIS_VSCROLL, 1f) }
            val pointer = MotionEvent.PointerProperties().apply { toolType = MotionEvent.TOOL_TYPE_MOUSE }
            reader.web.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_SCROLL, 1, arrayOf(pointer), arrayOf(coords), 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_MOUSE, 0))
        }
        assertEquals("if(window.__ebookTurn)window.__ebookTurn(-1);", reader.lastScript())

        // Moving to the next chapter loads ch2.xhtml and saves chapter index 1.
        reader.report("books://nextchapter")
        assertEquals("ch2.xhtml", reader.chapterFile())
        assertEquals(1, stored().getInt("chapterIndex"))
        reader.report("books://previouschapter")
        assertEquals("ch1.xhtml", reader.chapterFile())
        // When the previous chapter finishes loading, its script is told page -1.
        shadowOf(reader.web).webViewClient.onPageFinished(reader.web, shadowOf(reader.web).lastLoadedUrl)
        assertTrue(reader.lastScript().contains("window.__ebookPage=-1;"))
    }

    @Test fun aStoredCopyThatNoLongerMatchesItsHashIsNeitherReadNorOpened() {
        val intent = importBook(main, epub(temp.newFile("Changed.epub")))
        // Appending to the stored copy, book.epub in the record's folder, changes its hash.
        File(JSONObject(intent.getStringExtra(BookViewActivity.EXTRA_BOOK)!!).getString("folder"), "book.epub").appendText("changed")
        val reader = Robolectric.buildActivity(BookViewActivity::class.java, intent).setup().get()
        val mismatch = context.getString(R.string.book_hash_mismatch)
        waitFor { reader.findViewById<TextView>(R.id.book_status).text == mismatch }
        // Nothing is loaded and a page report is ignored, so the saved page stays 0.
        assertNull(shadowOf(reader.web).lastLoadedUrl)
        reader.report("books://page/1/2")
        assertEquals(0, stored().getInt("pageIndex"))

        // Opening the same book from the recent list shows the same message and starts nothing.
        main.findViewById<View>(R.id.recent_button).performClick()
        main.findViewById<LinearLayout>(R.id.book_list).getChildAt(0).performClick()
        waitFor { main.findViewById<TextView>(R.id.status_text).text == mismatch }
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test fun contentsComeFromTheEpub3NavTheEpub2NcxOrTheChapterTitles() {
        // Each contents source gives its own first label; picking the third entry loads ch3.xhtml.
        for ((toc, first) in listOf("nav" to "Nav 1", "ncx" to "Ncx 1", null to "Title 1")) {
            val reader = open(toc, "$toc.epub")
            reader.findViewById<View>(R.id.book_contents).performClick()
            val dialog = latestDialog()
            assertEquals(first, shadowOf(dialog).items[0])
            shadowOf(dialog).clickOnItem(2)
            assertEquals("ch3.xhtml", reader.chapterFile())
        }
    }

    @Test fun bookmarksAreAddedOncePerPageListedJumpedToAndDeleted() {
        val reader = open()
        reader.report("books://page/1/4")
        reader.findViewById<View>(R.id.book_add_bookmark).performClick()
        // The toast counts pages from 1, so page index 1 of 4 reads 2/4; a second add on the same
        // page adds nothing.
        assertEquals("Bookmark added (2/4)", ShadowToast.getTextOfLatestToast())
        reader.findViewById<View>(R.id.book_add_bookmark).performClick()
        assertEquals("This page is already bookmarked", ShadowToast.getTextOfLatestToast())
        assertEquals(1, stored().getJSONArray("bookmarks").length())

        reader.report("books://nextchapter")
        reader.findViewById<View>(R.id.book_bookmark_list).performClick()
        // Each row of the list dialog holds a jump button, labelled with page, count and chapter
        // file, then a delete button.
        fun rows() = ((shadowOf(latestDialog()).view as ScrollView).getChildAt(0) as LinearLayout).getChildAt(0) as LinearLayout
        assertEquals("2 / 4 · ch1.xhtml", (rows().getChildAt(0) as Button).text)
        rows().getChildAt(0).performClick()
        // Jumping goes back to ch1.xhtml and saves the bookmark's page.
        assertEquals("ch1.xhtml", reader.chapterFile())
        assertEquals(1, stored().getInt("pageIndex"))

        reader.findViewById<View>(R.id.book_bookmark_list).performClick()
        rows().getChildAt(1).performClick()
        // Confirming the deletion moves the bookmark into deletedBookmarks.
        latestDialog().press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(0, stored().getJSONArray("bookmarks").length())
        assertEquals(1, stored().getJSONArray("deletedBookmarks").length())
    }

    @Test fun theTextSizeIsKeptPerBookAndUsedOnTheNextOpen() {
        val reader = open()
        reader.findViewById<View>(R.id.book_text_size).performClick()
        val panel = shadowOf(latestDialog()).view as LinearLayout
        (panel.getChildAt(1) as SeekBar).progress = 20
        // Progress 20 gives size 32, which is applied by script and saved under the book's sha512.
        latestDialog().press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("if(window.__ebookSetFontSize)window.__ebookSetFontSize(32);", reader.lastScript())
        assertEquals(32, JSONObject(File(context.filesDir, "reader_settings.json").readText()).getInt(stored().getString("sha512")))

        // Another book opens at size 18, the reopened first book at its saved 32.
        val other = open(name = "Other.epub")
        shadowOf(other.web).webViewClient.onPageFinished(other.web, "")
        assertTrue(other.lastScript().contains("window.__ebookSetFontSize(18);"))
        val again = openReader(reader.intent).get()
        shadowOf(again.web).webViewClient.onPageFinished(again.web, "")
        assertTrue(again.lastScript().contains("window.__ebookSetFontSize(32);"))
    }

    @Test fun aPullFromTheTopShowsTheMenuBarHideHidesItBackSavesAndCloses() {
        val reader = open()
        val bar = reader.findViewById<View>(R.id.book_menu_bar)
        assertEquals(View.GONE, bar.visibility)
        // A press at y 10 lifted at y 300 is a pull from the top, which shows the bar.
        touch(reader.web, MotionEvent.ACTION_DOWN, 100f, 10f); touch(reader.web, MotionEvent.ACTION_UP, 100f, 300f)
        assertEquals(View.VISIBLE, bar.visibility)
        reader.findViewById<View>(R.id.book_hide_menu).performClick()
        assertEquals(View.GONE, bar.visibility)

        reader.report("books://nextchapter")
        // Back finishes the reader with the chapter it reached saved.
        reader.findViewById<View>(R.id.book_back).performClick()
        assertTrue(reader.isFinishing)
        assertEquals(1, stored().getInt("chapterIndex"))
    }
}
