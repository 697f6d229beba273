package com.zalroria.epubreader

import android.app.AlertDialog
import android.content.Context
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.text.Html
import android.util.TypedValue
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import java.util.zip.ZipFile
import org.json.JSONArray
import org.json.JSONObject

class BookViewActivity : AppCompatActivity() {
    /**
     * Converts dp to whole pixels, rounding to the nearest by adding one half before truncating.
     * At density 2.75, dp(12) is 12*2.75+0.5 = 33.5, which gives 33.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density + .5f).toInt()
    /**
     * Intent extra key whose value is the book record as a JSON string.
     */
    companion object { const val EXTRA_BOOK = "book_json" }
    /**
     * Working copy of the book record. Keys used here include chapters, chapterIndex, chapterPath,
     * pageIndex, pageCount, bookmarks, folder and sha512. persistBook swaps in a new object, so
     * code must reread this field rather than keep an older reference.
     */
    private lateinit var book: JSONObject
    private var chapter = 0
    private var fontSize = 18
    /**
     * Zero-based page last reported by the page script, and the page count of the current chapter.
     * Both are clamped so the count never drops below 1.
     */
    private var currentPageIndex = 0
    private var currentPageCount = 1
    private lateinit var webView: ProgressWebView
    private lateinit var status: TextView
    private lateinit var menuBar: View
    private lateinit var rootView: View
    /**
     * JSON object mapping a book's hash (or id) to its chosen font size. It is lazy so filesDir is
     * read only once the activity is running.
     */
    private val sidecarFile by lazy { File(filesDir, "reader_settings.json") }
    /**
     * readerClosed is set in onDestroy so late background callbacks and saves stop.
     * identityVerified stays false until the hash check passes, and it gates saving, bookmarks and
     * wheel and key page turns.
     */
    private var readerClosed = false
    private var identityVerified = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_book_view)
        // A missing or unparsable extra finishes the activity before any other field is set.
        book = runCatching { JSONObject(intent.getStringExtra(EXTRA_BOOK).orEmpty()) }.getOrElse { finish(); return }
        // Without a usable hash the book can neither be matched to its stored record nor checked,
        // so the activity shows a message and closes.
        val bookHash = BookIdentity.normalize(book.optString("sha512")) ?: run { Toast.makeText(this, R.string.book_hash_mismatch, Toast.LENGTH_LONG).show(); finish(); return }
        // Prefers the stored record with the same normalized hash, so position and bookmarks saved
        // since the intent was built are used. If reading fails or nothing matches, the intent
        // copy stays.
        book = runCatching { SyncService.readBooks(this).firstOrNull { BookIdentity.normalize(it.optString("sha512")) == bookHash } }.getOrNull() ?: book
        chapter = book.optInt("chapterIndex", 0).coerceAtLeast(0)
        // The stored path overrides chapterIndex only when it picks out exactly one chapter. A
        // path containing a slash must equal chapterHtmlPath. A bare name matches by file name, so
        // two chapters such as text/ch1.xhtml and notes/ch1.xhtml give two matches and the index
        // is kept.
        val storedPath = book.optString("chapterPath").replace('\\', '/')
        val chapters = book.optJSONArray("chapters") ?: JSONArray()
        val pathMatches = (0 until chapters.length()).filter { i -> chapterHtmlPath(i) == storedPath || (!storedPath.contains('/') && File(chapters.getString(i)).name == storedPath) }
        if (storedPath.isNotBlank() && pathMatches.size == 1) chapter = pathMatches[0]
        // Restored page values are only clamped to their minimums here. The page script later
        // clamps the index to the chapter's real page count.
        currentPageIndex = book.optInt("pageIndex", 0).coerceAtLeast(0)
        currentPageCount = book.optInt("pageCount", 1).coerceAtLeast(1)
        // Must follow the final choice of book, because the settings key comes from its hash or
        // id.
        fontSize = loadFontSize()
        status = findViewById(R.id.book_status); webView = findViewById(R.id.book_webview); menuBar = findViewById(R.id.book_menu_bar); rootView = findViewById(R.id.book_view_root)
        // The menu stays hidden until a downward swipe that starts near the top.
        menuBar.visibility = View.GONE
        // Saves chapter and time before finishing. onPause saves again afterwards.
        findViewById<ImageButton>(R.id.book_back).setOnClickListener { savePosition(); finish() }
        findViewById<View>(R.id.book_contents).setOnClickListener { showContents() }
        findViewById<View>(R.id.book_add_bookmark).setOnClickListener { addBookmark() }
        findViewById<View>(R.id.book_bookmark_list).setOnClickListener { showBookmarks() }
        findViewById<View>(R.id.book_text_size).setOnClickListener { showFontSizeDialog() }
        findViewById<View>(R.id.book_sync).setOnClickListener { savePosition(); sync() }
        findViewById<View>(R.id.book_hide_menu).setOnClickListener { hideMenu() }
        configureWebView()
        // Copies the record so the background check reads a fixed snapshot while the UI thread may
        // keep changing book.
        val verificationBook = JSONObject(book.toString())
        Thread {
            // Any exception during matching counts as not verified.
            val verified = runCatching { BookIdentity.matches(verificationBook) }.getOrDefault(false)
            runOnUiThread {
                // Drops the result if the activity was closed while the check ran, so no chapter
                // loads into a dead view.
                if (isFinishing || readerClosed) return@runOnUiThread
                identityVerified = verified
                if (verified) loadChapter() else showError(getString(R.string.book_hash_mismatch))
            }
        }.start()
    }
    /**
     * Prepares the WebView for the paged layout: JavaScript for the page script, file access for
     * chapter files, no scrollbars or overscroll, and no long-press menu. It then installs the
     * wheel, navigation and touch handlers. Their gesture state lives in local variables captured
     * by the listeners, so it persists between events but is not visible elsewhere.
     */
    private fun configureWebView() {
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.allowFileAccess = true
        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false
        webView.overScrollMode = View.OVER_SCROLL_NEVER
        webView.setOnLongClickListener { true }
        val typedValue = TypedValue()
        // One wheel notch is scaled by the theme's list item height, or by 48dp if the attribute
        // does not resolve.
        val wheelStepPx = if (theme.resolveAttribute(android.R.attr.listPreferredItemHeight, typedValue, true)) typedValue.getDimension(resources.displayMetrics) else dp(48).toFloat()
        var wheelAccumulator = 0f
        var wheelBlockedUntil = 0L
        // Turns mouse wheel scrolling into page turns. Only scroll events from pointer-class
        // sources are handled; everything else falls through to the WebView.
        webView.setOnGenericMotionListener { _, event ->
            if (event.action != MotionEvent.ACTION_SCROLL || (event.source and android.view.InputDevice.SOURCE_CLASS_POINTER) == 0) return@setOnGenericMotionListener false
            val now = SystemClock.elapsedRealtime()
            // During the cooldown, before verification or after close, events are consumed but
            // ignored, so the WebView never scrolls its own content.
            if (now < wheelBlockedUntil || !identityVerified || readerClosed) return@setOnGenericMotionListener true
            // The axis value is negated so that scrolling down is positive and means forward. With
            // a 48px step, each notch of -1.0 adds 48. The third notch in the same direction
            // reaches 144, passes 100 and turns one page forward.
            val scrollUnits = -event.getAxisValue(MotionEvent.AXIS_VSCROLL) * wheelStepPx
            if (scrollUnits == 0f) return@setOnGenericMotionListener true
            // Reversing direction discards the partial amount, so one notch back does not merely
            // cancel earlier forward movement.
            if ((scrollUnits > 0 && wheelAccumulator < 0) || (scrollUnits < 0 && wheelAccumulator > 0)) wheelAccumulator = 0f
            wheelAccumulator += scrollUnits
            // 100 px threshold to quantify wheel movement into page turns.
            if (kotlin.math.abs(wheelAccumulator) > 100f) {
                val direction = if (wheelAccumulator > 0) 1 else -1
                wheelAccumulator = 0f
                // Resets the total and blocks further turns for two seconds, so one fast fling
                // turns only one page.
                wheelBlockedUntil = now + 2000L
                turnPage(direction)
            }
            true
        }
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                // Reads pageIndex from book rather than currentPageIndex, so the value set by
                // moveChapter (-1 for the last page) or by jumpToBookmark reaches the script.
                val pageIndex = book.optInt("pageIndex", 0)
                // Dark styling follows the system night mode at the moment each page finishes
                // loading.
                val darkTheme = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
                // The script sizes the body to the viewport and sets its column width to the
                // viewport width minus horizontal padding, so overflowing content flows into
                // side-by-side columns, one per page. Padding p is min(22, floor(w/12)) and the
                // gap is 2p; at w=240, p=20 and columns are 200px wide. The page count is
                // ceil(scrollWidth/w). Page -1 means the last page, and turning past either end
                // requests the neighbouring chapter. Layout reruns after 180 ms and after resizes,
                // each time reporting the page back.
                val script = ("""
                    (function(){
                    var s=document.getElementById('books-paged-style');if(!s){s=document.createElement('style');s.id='books-paged-style';document.head.appendChild(s);}
                    var v=document.querySelector('meta[name=viewport]');if(!v){v=document.createElement('meta');v.name='viewport';document.head.appendChild(v);}v.content='width=device-width, initial-scale=1';
                    s.textContent='html{margin:0!important;width:100%!important;height:100%!important;overflow:hidden!important}body{margin:0!important;box-sizing:border-box!important;width:100vw!important;height:100vh!important;padding:24px 22px!important;-webkit-column-width:calc(100vw - 44px)!important;column-width:calc(100vw - 44px)!important;-webkit-column-gap:44px!important;column-gap:44px!important;-webkit-column-fill:auto!important;column-fill:auto!important;overflow:visible!important;overflow-wrap:anywhere!important}img,svg,video,canvas,iframe{max-width:100%!important;max-height:calc(100vh - 56px)!important;object-fit:contain!important}table,pre{max-width:100%!important;white-space:pre-wrap!important;overflow-wrap:anywhere!important}figure,table,img,svg,video{break-inside:avoid!important;-webkit-column-break-inside:avoid!important}';
                    var t=document.getElementById('books-theme-style');if(__DARK_THEME__){if(!t){t=document.createElement('style');t.id='books-theme-style';document.head.appendChild(t);}t.textContent='html,body,p,div{background-color:black!important;color:white!important;}a{color:yellow!important;}';}else if(t){t.parentNode.removeChild(t);}
                    var b=document.body,w=Math.max(1,document.documentElement.clientWidth||innerWidth),h=Math.max(1,document.documentElement.clientHeight||innerHeight),p=Math.min(22,Math.floor(w/12)),g=p*2;
                    b.style.setProperty('width',w+'px','important');b.style.setProperty('height',h+'px','important');b.style.setProperty('padding-left',p+'px','important');b.style.setProperty('padding-right',p+'px','important');b.style.setProperty('-webkit-column-width',Math.max(1,w-g)+'px','important');b.style.setProperty('column-width',Math.max(1,w-g)+'px','important');b.style.setProperty('-webkit-column-gap',g+'px','important');b.style.setProperty('column-gap',g+'px','important');
                    window.__ebookPage=__PAGE__;window.__ebookLayout=function(){w=Math.max(1,document.documentElement.clientWidth||innerWidth);window.__ebookCount=Math.max(1,Math.ceil(b.scrollWidth/w));if(window.__ebookPage<0)window.__ebookPage=window.__ebookCount-1;window.__ebookPage=Math.max(0,Math.min(window.__ebookPage,window.__ebookCount-1));b.style.setProperty('-webkit-transform','translate3d('+(-window.__ebookPage*w)+'px,0,0)','important');b.style.setProperty('transform','translate3d('+(-window.__ebookPage*w)+'px,0,0)','important')};
                    window.__ebookReport=function(){location.href='books://page/'+window.__ebookPage+'/'+window.__ebookCount};window.__ebookTurn=function(d){var n=window.__ebookPage+d;if(n<0){location.href='books://previouschapter';return}if(n>=window.__ebookCount){location.href='books://nextchapter';return}window.__ebookPage=n;window.__ebookLayout();window.__ebookReport()};
                    window.__ebookSetFontSize=function(size){var f=document.getElementById('books-font-size-style');if(!f){f=document.createElement('style');f.id='books-font-size-style';document.head.appendChild(f);}f.textContent='body,body *{font-size:'+size+'px!important}';window.__ebookLayout();if(window.__ebookReport)window.__ebookReport()};window.__ebookSetFontSize(__FONT_SIZE__);
                    document.addEventListener('touchmove',function(e){if(e.cancelable)e.preventDefault()},false);document.addEventListener('contextmenu',function(e){e.preventDefault()},false);
                    window.__ebookLayout();setTimeout(function(){window.__ebookLayout();window.__ebookReport()},180);window.addEventListener('resize',function(){setTimeout(function(){window.__ebookLayout();window.__ebookReport()},80)});
                    })();
                """.trimIndent()).replace("__PAGE__", pageIndex.toString()).replace("__FONT_SIZE__", fontSize.toString()).replace("__DARK_THEME__", darkTheme.toString())
                // evaluateJavascript is only available from API 19
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) view.evaluateJavascript(script, null)
                else view.loadUrl("javascript:$script")
            }
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (url == "books://nextchapter") { moveChapter(1); return true }
                if (url == "books://previouschapter") { moveChapter(-1); return true }
                if (url.startsWith("books://page/")) {
                    val parts = url.substringAfter("books://page/").split('/')
                    // Missing or non-numeric parts fall back to page 0 of 1.
                    currentPageIndex = parts.getOrNull(0)?.toIntOrNull()?.coerceAtLeast(0) ?: 0
                    currentPageCount = parts.getOrNull(1)?.toIntOrNull()?.coerceAtLeast(1) ?: 1
                    book.put("pageIndex", currentPageIndex).put("pageCount", currentPageCount)
                    book.put("chapterIndex", chapter)
                    persistBook()
                    return true
                }
                return url.startsWith("books://")
            }
        }
        // Touch gesture state: start point, whether the finger has moved beyond the slop, whether
        // the touch began in the top 120dp, and a buffer for the root view's screen position.
        var downX = 0f; var downY = 0f; var horizontal = false; var topGesture = false; val loc = IntArray(2)
        webView.setOnTouchListener { _, e ->
            when (e.action) {
                // topGesture measures raw screen Y from the root view's top, so the zone is the
                // top of the activity content rather than of the WebView.
                MotionEvent.ACTION_DOWN -> { downX = e.x; downY = e.y; horizontal = false; rootView.getLocationOnScreen(loc); topGesture = (e.rawY - loc[1]) <= dp(120) }
                // Once movement passes 12dp on either axis, horizontal becomes true and later
                // events return as consumed, so the WebView stops scrolling the columns itself.
                MotionEvent.ACTION_MOVE -> if (kotlin.math.abs(e.x - downX) > dp(12) || kotlin.math.abs(e.y - downY) > dp(12)) horizontal = true
                MotionEvent.ACTION_UP -> {
                    val dx = e.x - downX; val dy = e.y - downY
                    // A drag of more than 36dp that goes down more than sideways and started in
                    // the top zone opens the menu. This is checked first, so it wins over a page
                    // turn.
                    if (topGesture && dy > dp(36) && kotlin.math.abs(dy) > kotlin.math.abs(dx)) { showMenu(); return@setOnTouchListener true }
                    // A mostly sideways drag of more than 36dp turns the page: a leftward drag
                    // (negative dx) goes forward. A smaller lift falls through and returns
                    // horizontal.
                    if (kotlin.math.abs(dx) > dp(36) && kotlin.math.abs(dx) > kotlin.math.abs(dy)) { turnPage(if (dx < 0) 1 else -1); return@setOnTouchListener true }
                }
                // Reports whether the gesture had been captured, then clears the flag for the next
                // touch.
                MotionEvent.ACTION_CANCEL -> { val wasCaptured = horizontal; horizontal = false; return@setOnTouchListener wasCaptured }
            }
            horizontal
        }
    }
    /**
     * P, Page Down, Enter and numpad Enter mean forward, and Q and Page Up mean back. Any other
     * key passes on unchanged.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val direction = when (event.keyCode) {
            KeyEvent.KEYCODE_P, KeyEvent.KEYCODE_PAGE_DOWN -> 1
            KeyEvent.KEYCODE_Q, KeyEvent.KEYCODE_PAGE_UP -> -1
            KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_NUMPAD_ENTER -> 1
            else -> return super.dispatchKeyEvent(event)
        }
        // Keys pass through when the book is unverified, the reader is closed, the window lacks
        // focus, a text field has focus, or Ctrl, Alt or Meta is held, so typing and shortcuts
        // keep working.
        if (!identityVerified || readerClosed || !hasWindowFocus() || currentFocus is EditText || event.isCtrlPressed || event.isAltPressed || event.isMetaPressed) {
            return super.dispatchKeyEvent(event)
        }
        // Only the first, uncanceled key-down turns a page. Repeats and key-up events are still
        // consumed so the WebView does not act on them.
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0 && !event.isCanceled) turnPage(direction)
        return true
    }
    private fun turnPage(direction: Int) {
        val script = "if(window.__ebookTurn)window.__ebookTurn($direction);"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) webView.evaluateJavascript(script, null) else webView.loadUrl("javascript:$script")
    }
    /**
     * Opens the current chapter, clamping the index to the list. If the file is gone, it
     * re-extracts the EPUB under folder/content and replaces the chapter list, clamping the index
     * to the new length. Problems are shown in the status text. On success the status is hidden,
     * path and index are saved, and the file URL is loaded, after which onPageFinished injects the
     * page script.
     */
    private fun loadChapter() {
        val chapters = book.optJSONArray("chapters") ?: return showError("Book chapters are missing")
        if (chapters.length() == 0) return showError("Book has no readable chapters")
        chapter = chapter.coerceIn(0, chapters.length() - 1)
        var file = File(chapters.getString(chapter))
        if (!file.isFile) {
            val folder = File(book.optString("folder"))
            val epub = File(folder, "book.epub")
            // Extraction failures are swallowed here. The isFile check below then reports the
            // missing chapter.
            val rebuiltChapters = runCatching { extractChapters(epub, File(folder, "content")) }.getOrNull()
            if (rebuiltChapters != null && rebuiltChapters.isNotEmpty()) { book.put("chapters", JSONArray(rebuiltChapters)); chapter = chapter.coerceIn(0, rebuiltChapters.lastIndex); file = File(rebuiltChapters[chapter]) }
        }
        if (!file.isFile) return showError("EPUB chapter not found: ${file.path}")
        status.visibility = View.GONE
        // Records the relative path so a later launch can find this chapter by path even if
        // indexes shift.
        book.put("chapterPath", chapterHtmlPath()).put("chapterIndex", chapter)
        webView.loadUrl(Uri.fromFile(file).toString()); persistBook()
    }
    /**
     * Moves by delta chapters and ignores moves past either end. It saves the old chapter first.
     * Moving forward starts at page 0; moving back stores -1, which the page script resolves to
     * the last page of the previous chapter.
     */
    private fun moveChapter(delta: Int) {
        val chapters = book.optJSONArray("chapters") ?: return
        val next = chapter + delta
        if (next !in 0 until chapters.length()) return
        savePosition(); chapter = next; book.put("pageIndex", if (delta > 0) 0 else -1).put("chapterIndex", chapter); persistBook(); loadChapter()
    }
    /**
     * Adds a bookmark for the current chapter and page unless one already has both. It then saves,
     * syncs if signed in, and shows the 1-based page. The stored html path lets jumpToBookmark
     * find the chapter even if indexes change.
     */
    private fun addBookmark() {
        if (!identityVerified || readerClosed) return
        val array = book.optJSONArray("bookmarks") ?: JSONArray(); val pagePath = chapterHtmlPath()
        for (i in 0 until array.length()) {
            val old = array.optJSONObject(i) ?: continue
            // Duplicates are judged only by chapter and page index. Total pages and path are not
            // compared, so the same index at another font size counts as the same page.
            if (old.optInt("chapterIndex", -1) == chapter && old.optInt("pageIndex", -1) == currentPageIndex) {
                Toast.makeText(this, "This page is already bookmarked", Toast.LENGTH_SHORT).show(); return
            }
        }
        array.put(JSONObject().put("id", UUID.randomUUID().toString()).put("chapterIndex", chapter).put("pageIndex", currentPageIndex).put("totalPages", currentPageCount).put("htmlPath", pagePath).put("createdAt", System.currentTimeMillis()))
        book.put("bookmarks", array).put("chapterIndex", chapter)
            .put("chapterPath", chapterHtmlPath()).put("pageIndex", currentPageIndex).put("pageCount", currentPageCount)
        persistBook(); syncBookmarksToServer(); Toast.makeText(this, "Bookmark added (${currentPageIndex + 1}/$currentPageCount)", Toast.LENGTH_SHORT).show()
    }

    /**
     * Builds the bookmark dialog by hand. Each row has a jump button and a delete button. The
     * dialog is created before the rows so row handlers can dismiss it. A confirmed delete removes
     * the entry by position and reopens the list, so the positions captured in the new handlers
     * match the shortened array.
     */
    private fun showBookmarks() {
        val array = book.optJSONArray("bookmarks") ?: JSONArray()
        val container = ScrollView(this); val list = LinearLayout(this); list.orientation = LinearLayout.VERTICAL; list.setPadding(dp(12), dp(8), dp(12), dp(8))
        if (array.length() == 0) list.addView(TextView(this).apply { text = "No bookmarks"; setPadding(dp(8), dp(16), dp(8), dp(16)) })
        val dialog = AlertDialog.Builder(this).setTitle("Bookmarks").setView(container).setNegativeButton(R.string.cancel, null).create()
        for (i in 0 until array.length()) {
            val bookmark = array.optJSONObject(i) ?: continue
            val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; gravity = android.view.Gravity.CENTER_VERTICAL }
            row.addView(Button(this).apply { text = bookmarkLabel(bookmark); isAllCaps = false; setOnClickListener { jumpToBookmark(bookmark); dialog.dismiss() } }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            row.addView(Button(this).apply { text = "\u00d7"; contentDescription = "Delete bookmark"; textSize = 22f; setOnClickListener { AlertDialog.Builder(this@BookViewActivity).setMessage("Delete this bookmark?").setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.delete) { _, _ -> removeBookmark(i); dialog.dismiss(); showBookmarks() }.show() } }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            list.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        container.addView(list); dialog.show()
    }

    /**
     * For pageIndex 4, totalPages 20 and htmlPath text/ch03.xhtml, the label is "5 / 20 ·
     * ch03.xhtml". A blank path shows "Page" instead of a file name.
     */
    private fun bookmarkLabel(bookmark: JSONObject): String {
        val page = bookmark.optInt("pageIndex", 0) + 1
        val total = bookmark.optInt("totalPages", 1).coerceAtLeast(1)
        val filename = bookmark.optString("htmlPath").substringAfterLast('/').ifBlank { "Page" }
        return "$page / $total · $filename"
    }

    /**
     * Saves the current spot first. It prefers the chapter whose html path equals the bookmark's,
     * and falls back to the bookmark's index clamped to the list. The page values go into book so
     * onPageFinished hands them to the script.
     */
    private fun jumpToBookmark(bookmark: JSONObject) {
        savePosition(); val chapters = book.optJSONArray("chapters") ?: return
        val path = bookmark.optString("htmlPath")
        val resolved = (0 until chapters.length()).firstOrNull { chapterHtmlPath(it) == path }
        chapter = (resolved ?: bookmark.optInt("chapterIndex", 0)).coerceIn(0, chapters.length() - 1)
        currentPageIndex = bookmark.optInt("pageIndex", 0).coerceAtLeast(0)
        currentPageCount = bookmark.optInt("totalPages", 1).coerceAtLeast(1)
        book.put("chapterIndex", chapter).put("pageIndex", currentPageIndex).put("pageCount", currentPageCount); persistBook(); loadChapter()
    }

    /**
     * Tells SyncService about the deletion before dropping the entry. It then rebuilds the array
     * without that position, also dropping any non-object entries, and saves and syncs.
     */
    private fun removeBookmark(index: Int) {
        val array = book.optJSONArray("bookmarks") ?: return
        val removed = array.optJSONObject(index) ?: return
        SyncService.deleteBookmark(book, removed)
        val kept = JSONArray()
        for (i in 0 until array.length()) if (i != index) array.optJSONObject(i)?.let { kept.put(it) }
        book.put("bookmarks", kept); persistBook(); syncBookmarksToServer()
    }

    /**
     * Returns the chapter's path relative to the book's content folder with forward slashes. A
     * file outside that folder gives its bare name, and a bad index or missing list gives an empty
     * string. Canonical paths resolve ".." first, and the separator in the prefix check stops a
     * sibling folder such as content2 from matching. For example,
     * folder/content/OEBPS/text/ch1.xhtml gives OEBPS/text/ch1.xhtml.
     */
    private fun chapterHtmlPath(index: Int = chapter): String {
        val chapters = book.optJSONArray("chapters") ?: return ""
        if (index !in 0 until chapters.length()) return ""
        val chapterFile = File(chapters.getString(index)).canonicalFile
        val content = File(book.optString("folder"), "content").canonicalFile
        return if (chapterFile.path.startsWith(content.path + File.separator)) chapterFile.path.removePrefix(content.path + File.separator).replace(File.separatorChar, '/') else chapterFile.name
    }

    /**
     * Syncs off the UI thread when signed in. On success it reloads bookmark lists from the store
     * so server changes show; on failure it shows the error message.
     */
    private fun syncBookmarksToServer() {
        if (!SyncService.isSignedIn(this)) return
        Thread {
            val result = runCatching { SyncService.sync(this, true) }
            if (result.isSuccess) runOnUiThread { refreshBookmarksFromStore() }
            val error = result.exceptionOrNull()
            if (error != null) runOnUiThread { Toast.makeText(this, error.message ?: "Bookmark sync failed", Toast.LENGTH_LONG).show() }
        }.start()
    }

    /**
     * The slider runs from 0 to 20 and maps to 12–32 sp by adding 12, so progress 6 is 18. Only
     * Save applies the value: it stores the size for this book and reflows the open chapter.
     */
    private fun showFontSizeDialog() {
        val label = TextView(this).apply { text = "$fontSize sp" }
        val slider = SeekBar(this).apply { max = 20; progress = fontSize - 12; setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener { override fun onProgressChanged(seekBar: SeekBar?, value: Int, fromUser: Boolean) { label.text = "${value + 12} sp" }; override fun onStartTrackingTouch(seekBar: SeekBar?) {}; override fun onStopTrackingTouch(seekBar: SeekBar?) {} }) }
        val panel = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; val value = dp(24); setPadding(value, dp(8), value, 0); addView(label); addView(slider, LinearLayout.LayoutParams(-1, -2)) }
        AlertDialog.Builder(this).setTitle("Text size").setView(panel).setPositiveButton(R.string.save) { _, _ -> fontSize = (slider.progress + 12).coerceIn(12, 32); saveFontSize(); applyFontSize() }.setNegativeButton(R.string.cancel, null).show()
    }
    /**
     * The size is keyed by sha512, or by id when the hash is blank. No key, an unreadable file or
     * no entry all give 18, and stored values are clamped to 12–32.
     */
    private fun loadFontSize(): Int {
        val key = book.optString("sha512").ifBlank { book.optString("id") }.ifBlank { return 18 }
        return runCatching { JSONObject(sidecarFile.readText()).optInt(key, 18).coerceIn(12, 32) }.getOrDefault(18)
    }
    /**
     * Rewrites the whole settings file and keeps other books' entries. An unreadable or missing
     * file starts a new object. With no key, nothing is written.
     */
    private fun saveFontSize() {
        val key = book.optString("sha512").ifBlank { book.optString("id") }.ifBlank { return }
        val root = runCatching { JSONObject(sidecarFile.readText()) }.getOrDefault(JSONObject())
        sidecarFile.parentFile?.mkdirs(); sidecarFile.writeText(root.put(key, fontSize.coerceIn(12, 32)).toString())
    }
    /**
     * The script sets the size, reruns the layout and reports, so the new page count and clamped
     * index are saved through the page URL.
     */
    private fun applyFontSize() {
        val script = "if(window.__ebookSetFontSize)window.__ebookSetFontSize(${fontSize.coerceIn(12, 32)});"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) webView.evaluateJavascript(script, null) else webView.loadUrl("javascript:$script")
    }
    /**
     * Shows one title per chapter, trying the table of contents first, then the chapter's own
     * title, then the file name without extension. Picking an entry saves the current spot and
     * opens that chapter at page 0.
     */
    private fun showContents() {
        val chapters = book.optJSONArray("chapters") ?: return
        val chapterTitles = chapterTitlesFromToc(chapters)
        val titles = Array(chapters.length()) { i -> File(chapters.getString(i)).let { file -> chapterTitles[file.canonicalPath] ?: chapterTitle(file).ifBlank { file.nameWithoutExtension } } }
        AlertDialog.Builder(this).setTitle(R.string.contents).setItems(titles) { _, which -> savePosition(); chapter = which; book.put("pageIndex", 0).put("chapterIndex", chapter); persistBook(); loadChapter() }.setNegativeButton(R.string.cancel, null).show()
    }

    /**
     * Maps canonical chapter paths to table-of-contents titles. container.xml gives the package
     * path. The manifest gives the EPUB 3 nav item, or else the NCX named by the spine's toc
     * attribute or by its media type. Any read or parse failure yields an empty map. Only entries
     * pointing at a listed chapter are kept, and the first title for a path wins, so later links
     * to sections of the same file do not replace it.
     */
    private fun chapterTitlesFromToc(chapters: JSONArray): Map<String, String> {
        val folder = File(book.optString("folder"))
        val content = File(folder, "content")
        return runCatching {
            val container = File(content, "META-INF/container.xml").readText()
            val opfPath = Regex("full-path=['\"]([^'\"]+)['\"]", RegexOption.IGNORE_CASE).find(container)
                ?.groupValues?.get(1) ?: return@runCatching emptyMap<String, String>()
            // The package path is URL-decoded and resolved under the content folder; canonical
            // form lets later paths match chapter paths.
            val opf = File(content, Uri.decode(opfPath)).canonicalFile
            val opfText = opf.readText()
            val manifestItems = Regex("<item\\b([^>]+)>", RegexOption.IGNORE_CASE).findAll(opfText).map { match ->
                val attributes = match.groupValues[1]
                Triple(attribute(attributes, "id"), attribute(attributes, "href"), attributes)
            }.toList()
            // A nav token inside the properties attribute marks the EPUB 3 navigation document,
            // which is preferred over an NCX.
            val navigationItem = manifestItems.firstOrNull { Regex("(?:^|\\s)properties=['\"][^'\"]*\\bnav\\b[^'\"]*['\"]", RegexOption.IGNORE_CASE).containsMatchIn(it.third) }
            val tocId = Regex("<spine\\b[^>]*\\btoc=['\"]([^'\"]+)['\"]", RegexOption.IGNORE_CASE).find(opfText)?.groupValues?.get(1)
            val tocItem = manifestItems.firstOrNull { it.first == tocId }
                ?: manifestItems.firstOrNull { it.third.contains("application/x-dtbncx+xml", ignoreCase = true) }
            val tocHref = navigationItem?.second?.takeIf { it.isNotBlank() }
                ?: tocItem?.second
                ?: return@runCatching emptyMap<String, String>()
            // Fragment and query are stripped because only the target file is needed to locate the
            // document.
            val tocFile = File(opf.parentFile, Uri.decode(tocHref.substringBefore('#').substringBefore('?'))).canonicalFile
            if (!tocFile.isFile) return@runCatching emptyMap<String, String>()
            val tocText = tocFile.readText()
            val navigationEntries = if (tocFile.extension.equals("ncx", ignoreCase = true) || tocText.contains("<ncx", ignoreCase = true)) {
                // EPUB 2 NCX: <navPoint>, <navLabel><text>, and <content src>
                val navPointStarts = Regex("<navPoint\\b", RegexOption.IGNORE_CASE).findAll(tocText).map { it.range.first }.toList()
                val ncxEntries = mutableListOf<Pair<String, String>>()
                for ((index, start) in navPointStarts.withIndex()) {
                    // Each navPoint slice runs up to the next navPoint start. A parent's slice
                    // therefore ends where its first child begins, so the regexes find the
                    // parent's own label and src.
                    val navPoint = tocText.substring(start, navPointStarts.getOrNull(index + 1) ?: tocText.length)
                    val title = Regex("<navLabel\\b[^>]*>.*?<text\\b[^>]*>(.*?)</text>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)).find(navPoint)?.groupValues?.get(1)
                    val href = Regex("<content\\b[^>]*\\bsrc=['\"]([^'\"]+)['\"]", RegexOption.IGNORE_CASE).find(navPoint)?.groupValues?.get(1)
                    if (!title.isNullOrBlank() && !href.isNullOrBlank()) ncxEntries += href to title
                }
                ncxEntries
            } else {
                // EPUB 3 XHTML navigation: <a href>Title</a>
                Regex("<a\\b([^>]*)>(.*?)</a\\s*>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)).findAll(tocText).mapNotNull { match ->
                    val href = attribute(match.groupValues[1], "href"); val rawTitle = match.groupValues[2]
                    if (href.isBlank() || rawTitle.isBlank()) null else href to rawTitle
                }.toList()
            }
            // Titles lose their tags, get entities decoded and have whitespace collapsed, so
            // "Chapter <i>One</i>\n  Begins" becomes "Chapter One Begins". Hrefs resolve against
            // the navigation file's folder.
            navigationEntries.fold(linkedMapOf<String, String>()) { result, (href, rawTitle) ->
                val title = rawTitle.replace(Regex("<[^>]+>"), "")
                val decodedTitle = when { Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY).toString(); else -> @Suppress("DEPRECATION") Html.fromHtml(title).toString() }
                val path = File(tocFile.parentFile, Uri.decode(href.substringBefore('#').substringBefore('?'))).canonicalPath
                if (path in chapters.let { list -> List(list.length()) { File(list.getString(it)).canonicalPath }.toHashSet() } && decodedTitle.isNotBlank() && path !in result) {
                    result[path] = decodedTitle.replace("\\s+".toRegex(), " ").trim()
                }
                result
            }
        }.getOrDefault(emptyMap())
    }

    /**
     * Returns a named attribute's value from a tag's attribute text, or empty when it is absent.
     * The backreference requires the same quote to close the value. Requiring a start or a space
     * before the name stops it matching the end of a longer name, such as href in xlink:href.
     */
    private fun attribute(attributes: String, name: String): String =
        Regex("(?:^|\\s)${Regex.escape(name)}\\s*=\\s*(['\"])(.*?)\\1", RegexOption.IGNORE_CASE)
            .find(attributes)?.groupValues?.get(2).orEmpty()

    /**
     * Returns the decoded, whitespace-collapsed text of the title element, or an empty string when
     * the file cannot be read or has no title. showContents then falls back to the file name.
     */
    private fun chapterTitle(file: File): String {
        // Reads the title from the chapter's <title> element.
        val html = runCatching { file.readText() }.getOrNull() ?: return ""
        val rawTitle = Regex("<title\\b[^>]*>(.*?)</title\\s*>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)).find(html)?.groupValues?.get(1) ?: return ""
        val title = rawTitle.replace(Regex("<[^>]+>"), "")
        return (when { Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY).toString(); else -> @Suppress("DEPRECATION") Html.fromHtml(title).toString() }).replace("\\s+".toRegex(), " ").trim()
    }
    /**
     * Stores chapter and last-opened time. The page index is kept current separately by the page
     * reports.
     */
    private fun savePosition() { book.put("chapterIndex", chapter).put("lastOpened", System.currentTimeMillis()); persistBook() }
    /**
     * Saves nothing before verification or after close. On success the record returned by
     * SyncService replaces book. On failure a toast is shown and the in-memory changes are kept.
     */
    private fun persistBook() {
        if (!identityVerified || readerClosed) return
        book.put("chapterPath", chapterHtmlPath())
        val result = runCatching { SyncService.saveBook(this, book) }
        if (result.isSuccess) book = result.getOrThrow()
        val error = result.exceptionOrNull()
        if (error != null) Toast.makeText(this, error.message ?: "Could not save reading progress", Toast.LENGTH_LONG).show()
    }
    /**
     * Copies only the bookmark and deleted-bookmark lists from the stored record, so the reading
     * position in memory is not replaced by a sync.
     */
    private fun refreshBookmarksFromStore() {
        if (readerClosed) return
        val hash = BookIdentity.normalize(book.optString("sha512")) ?: return
        val stored = runCatching { SyncService.readBooks(this).firstOrNull { BookIdentity.normalize(it.optString("sha512")) == hash } }.getOrNull() ?: return
        book.put("bookmarks", stored.optJSONArray("bookmarks") ?: JSONArray())
        book.put("deletedBookmarks", stored.optJSONArray("deletedBookmarks") ?: JSONArray())
    }
    /**
     * Manual sync: it runs off the UI thread and posts the result, refreshing bookmarks on
     * success.
     */
    private fun sync() {
        if (!SyncService.isSignedIn(this)) { Toast.makeText(this, R.string.not_signed_in, Toast.LENGTH_LONG).show(); return }
        Thread {
            try {
                SyncService.sync(this, true)
                runOnUiThread { refreshBookmarksFromStore(); Toast.makeText(this, R.string.sync_done, Toast.LENGTH_LONG).show() }
            } catch (e: Exception) {
                runOnUiThread { Toast.makeText(this, e.message ?: "Sync failed", Toast.LENGTH_LONG).show() }
            }
        }.start()
    }
    /**
     * Shows a message in the status view, which covers the reader until a chapter loads
     * successfully.
     */
    private fun showError(message: String) { status.text = message; status.visibility = View.VISIBLE }
    private fun showMenu() { menuBar.visibility = View.VISIBLE }
    /**
     * The isInitialized check lets this be called before onCreate has assigned the views.
     */
    private fun hideMenu() { if (::menuBar.isInitialized && menuBar.visibility == View.VISIBLE) menuBar.visibility = View.GONE }
    /**
     * Unpacks every zip entry under target, skipping entries whose canonical path falls outside
     * it. It then reads container.xml and the package document from the zip and turns the spine's
     * itemrefs, in spine order, into canonical chapter paths. Ids with no manifest item, or with
     * paths outside target, are dropped. A missing container or package, or an empty result,
     * throws.
     */
    private fun extractChapters(epub: File, target: File): List<String> {
        target.mkdirs()
        ZipFile(epub).use { zip ->
            val targetRoot = target.canonicalFile
            zip.entries().asSequence().forEach { entry ->
                val out = File(target, entry.name).canonicalFile
                // An entry named ../x.html resolves beside target, fails the prefix check and is
                // not written.
                if (out == targetRoot || out.path.startsWith(targetRoot.path + File.separator)) {
                    if (entry.isDirectory) out.mkdirs() else { out.parentFile?.mkdirs(); zip.getInputStream(entry).use { input -> FileOutputStream(out).use { output -> input.copyTo(output) } } }
                }
            }
            val containerEntry = zip.getEntry("META-INF/container.xml") ?: throw IllegalStateException("Invalid EPUB: missing container")
            val containerXml = zip.getInputStream(containerEntry).bufferedReader().use { it.readText() }
            val opfPath = Regex("full-path=\"([^\"]+)\"").find(containerXml)?.groupValues?.get(1) ?: throw IllegalStateException("Invalid EPUB package")
            val opfEntry = zip.getEntry(opfPath) ?: throw IllegalStateException("Missing package document")
            val opf = zip.getInputStream(opfEntry).bufferedReader().use { it.readText() }
            // Manifest hrefs are relative to the package document's folder. A package at the zip
            // root gives an empty folder.
            val opfDir = opfPath.substringBeforeLast('/', "")
            val idToHref = Regex("<item\\b([^>]+)>", RegexOption.IGNORE_CASE).findAll(opf).associate {
                val item = it.groupValues[1]
                (Regex("id=\"([^\"]+)\"").find(item)?.groupValues?.get(1) ?: "") to (Regex("href=['\"]([^'\"]+)['\"]").find(item)?.groupValues?.get(1) ?: "")
            }
            return Regex("<itemref\\b[^>]*idref=\"([^\"]+)\"[^>]*/?>", RegexOption.IGNORE_CASE).findAll(opf).map { it.groupValues[1] }.mapNotNull { id ->
                idToHref[id]?.let { href -> File(target, "$opfDir/${Uri.decode(href)}").canonicalPath }
                    ?.takeIf { it == targetRoot.path || it.startsWith(targetRoot.path + File.separator) }
            }.toList().ifEmpty { throw IllegalStateException("EPUB has no readable chapters") }
        }
    }
    /**
     * Saves on every pause. The isInitialized check covers an onCreate that finished before book
     * was set.
     */
    override fun onPause() { if (::book.isInitialized) savePosition(); super.onPause() }
    /**
     * Marks the reader closed before teardown so that pending background results and later saves
     * are ignored.
     */
    override fun onDestroy() { readerClosed = true; super.onDestroy() }

}
