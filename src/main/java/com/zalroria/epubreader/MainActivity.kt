/*
 * Lists EPUB books either from the saved book records (Recent) or from a configured library
 * folder, and imports, opens and clears the extracted cache of those books. Imports copy the file,
 * hash it with SHA-512, store it under files/books/<hash>, unzip it and resolve the chapter order
 * from the package document before the record is saved and BookViewActivity starts. Background
 * threads report back through runOnUiThread. The openingBook, importingBook, clearingBookCache and
 * syncing flags keep those jobs from overlapping, and pageClosed and isFinishing stop late results
 * from touching views.
 */
package com.zalroria.epubreader

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Movie
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.DocumentsContract
import android.text.InputFilter
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.zalroria.legacypathpicker.LegacyPathPicker

import miveren.hlibs.android.dialog.LanguageSelectorDialog

import java.io.File
import java.util.Locale
import java.util.UUID
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

import org.json.JSONArray
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    private lateinit var list: LinearLayout; private lateinit var status: TextView
    private lateinit var readingRefresh: SwipeRefreshLayout
    private lateinit var toolbar: Toolbar
    /**
     * True from the moment sync() starts until its UI-thread completion; while it is set, openBook
     * parks the request in pendingOpenBook and sync() refuses to start again.
     */
    private var syncing = false
    /**
     * Each of these three flags is set on the UI thread before its worker starts and cleared in
     * that worker's runOnUiThread callback; clearBookCache and importBook refuse while any of them
     * is set.
     */
    private var openingBook = false
    private var clearingBookCache = false
    private var importingBook = false
    /**
     * A copy of the book tapped during a sync, opened by the sync completion callback and then
     * reset to null.
     */
    private var pendingOpenBook: JSONObject? = null
    private var showingLibrary = false
    /**
     * Bumped by every showRecent and showLibrary call so a library scan can detect it is stale; a
     * scan started as request 3 is dropped if the user taps Recent and the counter reaches 4.
     */
    private var libraryRequest = 0
    /**
     * Set in onDestroy; worker callbacks check it before touching views.
     */
    private var pageClosed = false
    /**
     * Holds the recent_hidden_<hash> flags, the library folder settings and the oauth_* sign-in
     * state used below.
     */
    private val prefs by lazy { getSharedPreferences("lunar_preferences",MODE_PRIVATE) }

    /**
     * The night mode is set before super.onCreate so the first layout already uses it.
     */
    override fun onCreate(s:Bundle?) { AppCompatDelegate.setDefaultNightMode(AppPreferences.nightMode(this)); super.onCreate(s); setContentView(R.layout.activity_main)
        toolbar=findViewById(R.id.toolbar); toolbar.setOnMenuItemClickListener { handleMenuItem(it) }
        list=findViewById(R.id.book_list); status=findViewById(R.id.status_text)
        readingRefresh=findViewById(R.id.reading_refresh)
        val bookScroll=findViewById<ScrollView>(R.id.book_scroll)
        // Only parent gestures at the top may become pull-to-refresh.
        readingRefresh.setOnChildScrollUpCallback { _, _ -> bookScroll.scrollY > 0 }
        // A pull gesture runs the same non-manual sync as startup and the menu.
        readingRefresh.setOnRefreshListener { sync(false) }
        findViewById<Button>(R.id.import_button).setOnClickListener { chooseBook() }
        findViewById<Button>(R.id.recent_button).setOnClickListener { showRecent() }
        findViewById<Button>(R.id.library_button).setOnClickListener { showLibrary() }
        // Recent is drawn first from local records; the startup sync then refreshes it when it
        // succeeds.
        showRecent()
        if (SyncService.isSignedIn(this)) sync(false)
    }

    /**
     * Returns false for unknown ids so the toolbar treats them as unhandled.
     */
    private fun handleMenuItem(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.nav_sync -> sync(false)
            R.id.nav_profile -> showProfile()
            R.id.nav_settings -> startActivity(Intent(this, SettingsActivity::class.java))
            R.id.nav_language -> LanguageSelectorDialog.show(supportFragmentManager)
            R.id.nav_information -> startActivity(Intent(this, InformationActivity::class.java))
            R.id.nav_help -> startActivity(Intent(this, HelpActivity::class.java))
            R.id.nav_update -> openAppLink(AppUpdateChecker.updatePageUrl)
            else -> return false
        }
        return true
    }

    /**
     * Bumping libraryRequest here makes any library scan still running discard its result.
     */
    private fun showRecent() {
        libraryRequest += 1; showingLibrary=false; toolbar.title=getString(R.string.recent_title).uppercase(Locale.getDefault())
        findViewById<TextView>(R.id.empty_text).text=getString(R.string.empty_recent)
        // Books whose hash normalizes are hidden when their recent_hidden flag is set; records
        // with no usable hash are always kept. A missing lastOpened counts as 0, so such books
        // sort last.
        val visible = readBooks().filter { book ->
            BookIdentity.normalize(book.optString("sha512"))?.let { id -> !prefs.getBoolean("recent_hidden_$id", false) } ?: true
        }.sortedByDescending { it.optLong("lastOpened", 0L) }
        renderBooks(visible)
    }

    private fun showLibrary() {
        // The request number captured here is compared again when the worker's result arrives.
        val request=++libraryRequest; showingLibrary=true; toolbar.title=getString(R.string.library_title).uppercase(Locale.getDefault())
        val treeValue=prefs.getString("library_tree_uri",null); val pathValue=prefs.getString("library_path",null)
        // With neither a tree URI nor a path, no thread starts and the empty text explains that no
        // folder is set.
        if (treeValue.isNullOrBlank() && pathValue.isNullOrBlank()) { renderBooks(emptyList()); findViewById<TextView>(R.id.empty_text).text=getString(R.string.library_folder_not_set); return }
        Thread {
            val result=runCatching {
                // A document tree URI is preferred on API 21 and later; otherwise the stored file
                // path is scanned.
                if (!treeValue.isNullOrBlank() && Build.VERSION.SDK_INT>=21) listTreeEpubs(Uri.parse(treeValue))
                else {
                    // An unreadable folder throws with a message naming the path; the result
                    // callback shows that message as the empty text.
                    val dir=File(pathValue!!); if (!dir.isDirectory || !dir.canRead() || dir.listFiles()==null) throw IllegalStateException(getString(R.string.storage_folder_unreadable,dir.absolutePath))
                    // Walks subfolders recursively, matches the extension case-insensitively and
                    // pairs each file URI string with its name.
                    dir.walkTopDown().filter { it.isFile && it.extension.equals("epub",true) }.map { it.toURI().toString() to it.name }.toList()
                }
            }
            // A stale worker must never clear a newer request (for example after
            // sync triggers refresh) or update a dismissed activity.
            runOnUiThread { if (showingLibrary && request==libraryRequest && !isFinishing && !pageClosed) { val books=result.getOrDefault(emptyList()).map { (source,name) -> JSONObject().put("source",source).put("title",name.substringBeforeLast('.')) }; renderBooks(books); findViewById<TextView>(R.id.empty_text).text=result.exceptionOrNull()?.message ?: getString(R.string.no_epub_files) } }
        }.start()
    }

    /**
     * On API 21 and later the library is not rescanned on resume; the Recent list is rebuilt every
     * time it is showing. The cached update result is applied first, then a new check starts.
     */
    override fun onResume() { super.onResume(); if (showingLibrary && Build.VERSION.SDK_INT<21) showLibrary(); if (!showingLibrary) showRecent(); AppUpdateChecker.lastResult?.let(::refreshUpdateNotice); checkForAppUpdate() }
    /**
     * The flag is set before super.onDestroy so every pending worker callback sees it.
     */
    override fun onDestroy() { pageClosed=true; super.onDestroy() }

    /**
     * Recurses depth-first through child documents, descending into entries whose MIME type is the
     * directory type. Rows without a display name are skipped, and a null cursor makes that folder
     * contribute nothing. Each hit yields a document URI string and its name.
     */
    private fun listTreeEpubs(treeUri:Uri): List<Pair<String,String>> { val result=mutableListOf<Pair<String,String>>(); val rootId=DocumentsContract.getTreeDocumentId(treeUri); fun visit(id:String) { val uri=DocumentsContract.buildChildDocumentsUriUsingTree(treeUri,id); contentResolver.query(uri, arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID,DocumentsContract.Document.COLUMN_DISPLAY_NAME,DocumentsContract.Document.COLUMN_MIME_TYPE),null,null,null)?.use { c -> while (c.moveToNext()) { val childId=c.getString(0); val name=c.getString(1) ?: continue; if (c.getString(2)==DocumentsContract.Document.MIME_TYPE_DIR) visit(childId) else if (name.endsWith(".epub",true)) result+=DocumentsContract.buildDocumentUriUsingTree(treeUri,childId).toString() to name } } }; visit(rootId); return result }
    /**
     * Rebuilds the whole list; the empty text is visible only when items is empty.
     */
    private fun renderBooks(items:List<JSONObject>) { list.removeAllViews(); findViewById<TextView>(R.id.empty_text).visibility=if (items.isEmpty()) View.VISIBLE else View.GONE; items.forEach { book ->
        val cover=ImageView(this).apply { adjustViewBounds=true; scaleType=ImageView.ScaleType.FIT_CENTER; contentDescription=book.optString("title", book.optString("fileName","Book")) }
        val coverParams=LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,dp(52)).apply { rightMargin=dp(8) }
        // Title falls back to the file name without extension, then to "Book".
        val title=Button(this).apply { text=book.optString("title", book.optString("fileName","Book").substringBeforeLast('.')); isAllCaps=false; gravity=Gravity.START or Gravity.CENTER_VERTICAL; setPadding(dp(12),dp(12),dp(8),dp(12)) }
        val row=LinearLayout(this).apply { orientation=LinearLayout.HORIZONTAL; gravity=Gravity.CENTER_VERTICAL; addView(cover,coverParams); addView(title,LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1f)) }
        // Library entries carry a source URI and go through importBook; Recent records have no
        // source and open directly.
        fun openIt() { book.optString("source").takeIf { it.isNotBlank() }?.let { importBook(Uri.parse(it),book.optString("title")) } ?: openBook(book) }
        row.setOnClickListener { openIt() }; title.setOnClickListener { openIt() }
        // Only Recent rows get a cache-delete button.
        if (!showingLibrary) {
            val delete=layoutInflater.inflate(R.layout.book_cache_delete_button,row,false)
            delete.contentDescription=getString(R.string.clear_book_cache_named,title.text)
            delete.setOnClickListener { clearBookCache(book) }
            row.addView(delete)
        }
        // The cover may load on a worker thread after the row is already on screen.
        loadBookCover(book,cover)
        list.addView(row,LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(64))) } }

    /**
     * Deletes only the extracted content folder; book.epub beside it stays, and the record is then
     * hidden from Recent.
     */
    private fun clearBookCache(book:JSONObject) {
        if (clearingBookCache || openingBook || importingBook) return
        clearingBookCache=true
        status.text=getString(R.string.clearing_book_cache)
        Thread {
            val result=runCatching {
                // A record without a normalizable hash fails with the hash-mismatch message.
                val id=BookIdentity.normalize(book.optString("sha512"))
                    ?: error(getString(R.string.book_hash_mismatch))
                // The record's folder must resolve exactly to files/books/<hash>; a record whose
                // folder field points anywhere else fails with the invalid-path message before
                // anything is deleted.
                val canonicalRoot=File(filesDir,"books").canonicalFile
                val bookFolder=File(canonicalRoot,id)
                check(bookFolder.canonicalFile==bookFolder && book.optString("folder").isNotBlank() && File(book.getString("folder")).canonicalFile==bookFolder) { getString(R.string.book_cache_path_invalid) }
                val contentFolder=File(bookFolder,"content")
                check(contentFolder.canonicalFile==contentFolder) { getString(R.string.book_cache_path_invalid) }
                // A content folder that is already missing is not an error, so the book is still
                // hidden.
                if (contentFolder.exists()) deleteExtracted(contentFolder,contentFolder)
                // Hide the item only after its contents are actually gone.
                check(prefs.edit().putBoolean("recent_hidden_$id",true).commit()) { getString(R.string.clear_book_cache_failed) }
            }
            runOnUiThread {
                // The flag is cleared before the closed check so it cannot stay set after the
                // activity is gone.
                clearingBookCache=false
                if (isFinishing || pageClosed) return@runOnUiThread
                status.text=if (result.isSuccess) getString(R.string.book_cache_cleared) else result.exceptionOrNull()?.message ?: getString(R.string.clear_book_cache_failed)
                if (!showingLibrary) showRecent()
            }
        }.start()
    }

    /**
     * Deletes depth-first, children before their parent, so each directory is empty when its own
     * delete runs.
     */
    private fun deleteExtracted(root:File,file:File) {
        val canonical=file.canonicalFile
        // Reject traversal or symlinks that would make deletion leave the
        // app-owned content directory.
        check(canonical==file && (canonical==root || canonical.path.startsWith(root.path + File.separator))) { getString(R.string.book_cache_path_invalid) }
        // listFiles returning null aborts the whole clear rather than skipping the folder.
        if (file.isDirectory) { val children=file.listFiles() ?: error(getString(R.string.clear_book_cache_failed)); children.forEach { deleteExtracted(root,it) } }
        // A failed delete is accepted only when the file no longer exists.
        check(file.delete() || !file.exists()) { getString(R.string.clear_book_cache_failed) }
    }

    /**
     * Cover search order: the stored coverPath, then a cover.* file in the extracted content, then
     * for library entries a preview pulled from the zip on a worker. The preview is shown only if
     * the ImageView still has a parent, since renderBooks may have replaced the rows meanwhile.
     */
    private fun loadBookCover(book:JSONObject,image:ImageView) { val local=book.optString("coverPath").takeIf { it.isNotBlank() && File(it).isFile }?.let(::File) ?: findCover(File(book.optString("folder"),"content")); if (local!=null) { showCover(local,image); return }; val source=book.optString("source").takeIf { it.isNotBlank() } ?: return; Thread { val cover=runCatching { extractCoverPreview(Uri.parse(source)) }.getOrNull(); if (cover!=null) runOnUiThread { if (image.parent!=null) showCover(cover,image) } }.start() }
    /**
     * Returns the first file in top-down order whose lowercased name is one of the four cover
     * names.
     */
    private fun findCover(root:File):File? = if (root.isDirectory) root.walkTopDown().firstOrNull { it.isFile && it.name.lowercase() in setOf("cover.png","cover.jpeg","cover.jpg","cover.gif") } else null
    /**
     * The cache file is named from the URI string's hash code and reused when it is non-empty. The
     * first zip entry whose last path segment matches a cover name is copied out. A failed copy
     * deletes the partial file and rethrows; loadBookCover's runCatching absorbs that. Returns
     * null when no entry matches or no stream opens.
     */
    private fun extractCoverPreview(uri:Uri):File? { val names=setOf("cover.png","cover.jpeg","cover.jpg","cover.gif"); val dir=File(cacheDir,"book-covers").apply { mkdirs() }; val target=File(dir,"${uri.toString().hashCode()}.cover"); if (target.isFile && target.length()>0) return target; contentResolver.openInputStream(uri)?.use { stream -> ZipInputStream(stream).use { z -> var e=z.nextEntry; while (e!=null) { if (!e.isDirectory && e.name.substringAfterLast('/').lowercase() in names) { runCatching { target.outputStream().use { z.copyTo(it) } }.onFailure { target.delete() }.getOrThrow(); return target }; z.closeEntry(); e=z.nextEntry } } } ; return null }
    /**
     * Target height is 52dp; at density 2 that is 104 px.
     */
    private fun showCover(file:File,image:ImageView) { val surface=dp(52)
        // Animated covers are drawn from their first frame; undecodable ones fall back to BitmapFactory.
        if (file.name.endsWith(".gif",true)) { val movie=Movie.decodeFile(file.absolutePath); if (movie!=null && movie.width()>0 && movie.height()>0) { val factor=surface.toFloat()/movie.height(); val frame=Bitmap.createBitmap((movie.width()*factor).toInt().coerceAtLeast(1), surface, Bitmap.Config.ARGB_8888); Canvas(frame).apply { scale(factor,factor); movie.setTime(0); movie.draw(this,0f,0f) }; image.setImageBitmap(frame); return } }
        // Bounds are decoded first, then the sample doubles while the image is above twice the
        // surface height or four times its width. With surface 104, a 1000x1600 image stops at
        // sample 8 (200 ≤ 208 and 125 ≤ 416). Zero bounds leave the view empty.
        var sample=1; val bounds=BitmapFactory.Options().apply { inJustDecodeBounds=true }; BitmapFactory.decodeFile(file.absolutePath,bounds); if (bounds.outWidth<=0 || bounds.outHeight<=0) return; while (bounds.outHeight/sample>surface*2 || bounds.outWidth/sample>surface*4) sample*=2; val bitmap=BitmapFactory.decodeFile(file.absolutePath,BitmapFactory.Options().apply { inSampleSize=sample }) ?: return; image.setImageBitmap(bitmap) }

    /**
     * API 21 and later use the document picker filtered to the EPUB and octet-stream MIME types;
     * older versions use LegacyPathPicker starting at library_path. Both results arrive in
     * onActivityResult under REQUEST_BOOK.
     */
    private fun chooseBook() { if (Build.VERSION.SDK_INT>=21) { startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).apply { addCategory(Intent.CATEGORY_OPENABLE); type="application/epub+zip"; putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("application/epub+zip","application/octet-stream")) },REQUEST_BOOK) } else startActivityForResult(LegacyPathPicker.fileIntent(this,prefs.getString("library_path",null), arrayOf("epub")),REQUEST_BOOK) }

    private fun importBook(uri:Uri,displayName:String="book.epub") {
        if (clearingBookCache || openingBook || importingBook) return
        importingBook=true
        status.text=getString(R.string.import_book)
        // A random temp name in cacheDir keeps the copy apart from stored books until its hash is
        // known.
        Thread { val temp=File(cacheDir,"${UUID.randomUUID()}.epub"); try {
            contentResolver.openInputStream(uri)!!.use { input -> temp.outputStream().use { input.copyTo(it) } }
            // The folder is named by content hash, so importing identical bytes again reuses one
            // folder.
            val hash=temp.sha512(); val root=File(filesDir,"books/$hash").apply { mkdirs() }
            // book.epub is rewritten only when it is missing or its hash differs.
            val epub=File(root,"book.epub"); if (!epub.isFile || epub.sha512()!=hash) temp.copyTo(epub,overwrite=true)
            temp.delete(); val chapters=extractChapters(epub,File(root,"content"))
            // An existing record keeps its id and reading positions, while hash, folder, chapters,
            // fileName and lastOpened are overwritten. A new record starts at chapter 0, page 0,
            // with a random id.
            val existing=readBooks().firstOrNull { BookIdentity.normalize(it.optString("sha512"))==hash }
            val book=(existing ?: JSONObject().put("id",UUID.randomUUID().toString()).put("sha512",hash).put("fileName",displayName).put("folder",root.absolutePath).put("chapterIndex",0).put("pageIndex",0).put("chapters", JSONArray(chapters))).put("sha512",hash).put("folder",root.absolutePath).put("chapters",JSONArray(chapters)).put("fileName",displayName).put("lastOpened",System.currentTimeMillis())
            val stored=SyncService.saveBook(this,SyncService.prepareBook(this,book))
            runOnUiThread {
                importingBook=false
                // importingBook is cleared before openBook because openBook refuses to run while
                // an import is in progress.
                if (!isFinishing && !pageClosed) { status.text=""; openBook(stored) }
            }
        } catch (e: Exception) { temp.delete(); runOnUiThread { importingBook=false; status.text=e.message ?: "Could not open EPUB" } } }.start() }

    private fun openBook(book:JSONObject) {
        if (clearingBookCache || importingBook) return
        // During a sync, the open is deferred rather than dropped.
        if (syncing) {
            // Keep a defensive copy; the row item is invalidated when sync renders.
            pendingOpenBook=JSONObject(book.toString())
            status.text=getString(R.string.sync)+"…"
            return
        }
        // Checked only after the sync deferral, so a deferred open can still be queued while
        // another open runs.
        if (openingBook) return
        openingBook=true; status.text=getString(R.string.opening_book)
        Thread { val result=runCatching {
            val sha=BookIdentity.normalize(book.optString("sha512")) ?: error(getString(R.string.book_hash_mismatch))
            // The stored record is read again so a version updated by sync wins; the passed object
            // is used only when no stored record has the same hash.
            val source=SyncService.readBooks(this).firstOrNull { BookIdentity.normalize(it.optString("sha512"))==sha } ?: book
            // Opening stops with the hash-mismatch message when BookIdentity.matches returns
            // false.
            check(BookIdentity.matches(source,true)) { getString(R.string.book_hash_mismatch) }
            val prepared=SyncService.prepareBook(this,source).put("lastOpened",System.currentTimeMillis())
            // Opening removes the recent_hidden flag, so a book whose cache was cleared reappears
            // in Recent.
            SyncService.saveBook(this,prepared).also { prefs.edit().remove("recent_hidden_$sha").commit() }
        }
            runOnUiThread {
                openingBook=false
                if (isFinishing || pageClosed) return@runOnUiThread
                result.onSuccess { stored ->
                    status.text=""
                    // The saved record travels to the reader as a JSON string in the book_json
                    // extra.
                    startActivity(Intent(this,BookViewActivity::class.java).putExtra("book_json",stored.toString()))
                }.onFailure { e -> status.text=e.message ?: getString(R.string.book_hash_mismatch) }
            } }.start()
    }
    /**
     * A failed read yields an empty list, so the screen shows its empty state instead of failing.
     */
    private fun readBooks():List<JSONObject> = runCatching { SyncService.readBooks(this) }.getOrDefault(mutableListOf())

    private fun File.sha512():String = BookIdentity.sha512(this)

    /**
     * Entries whose canonical path falls outside target are skipped, so an entry named ../x is
     * never written. The package document path is then taken from the full-path attribute in
     * META-INF/container.xml.
     */
    private fun extractChapters(epub:File,target:File):List<String> { target.mkdirs(); ZipFile(epub).use { z -> val canonicalTarget=target.canonicalFile; for (e in z.entries()) { val out=File(target,e.name).canonicalFile; if (out!=canonicalTarget && !out.path.startsWith(canonicalTarget.path + File.separator)) continue; if (e.isDirectory) out.mkdirs() else { out.parentFile?.mkdirs(); z.getInputStream(e).use { input -> out.outputStream().use { input.copyTo(it) } } } } ; val container=z.getEntry("META-INF/container.xml") ?: error("Invalid EPUB: missing container"); val opf=Regex("full-path=\"([^\"]+)\"").find(z.getInputStream(container).bufferedReader().readText())?.groupValues?.get(1) ?: error("Invalid EPUB package"); val opfText=z.getEntry(opf)?.let { z.getInputStream(it).bufferedReader().readText() } ?: error("Missing package document")
        // For OEBPS/content.opf this gives OEBPS; for a root-level content.opf it gives an empty
        // string.
        val opfDir=opf.substringBeforeLast('/',"")
        // Map manifest item ids to their hrefs, then resolve the spine order.
        val itemRegex=Regex("<item\\b([^>]+)>", RegexOption.IGNORE_CASE); val hrefRegex=Regex("href=['\"]([^'\"]+)['\"]"); val byId=itemRegex.findAll(opfText).associate { m -> val attrs=m.groupValues[1]; val id=Regex("id=\"([^\"]+)\"").find(attrs)?.groupValues?.get(1) ?: ""; val href=hrefRegex.find(attrs)?.groupValues?.get(1) ?: ""; id to href }
        // Hrefs lose their fragment and query, are URL-decoded and joined under opfDir. Spine ids
        // with no manifest entry, paths outside target and non-files are dropped, and an empty
        // result is an error. Example: idref c1 with href text/ch%201.xhtml#top and the package
        // under OEBPS yields target/OEBPS/text/ch 1.xhtml.
        val itemrefRegex=Regex("<itemref\\b[^>]*idref=\"([^\"]+)\"[^>]*/?>", RegexOption.IGNORE_CASE); val order=itemrefRegex.findAll(opfText).map { it.groupValues[1] }.toList(); return order.mapNotNull { id -> byId[id]?.substringBefore('#')?.substringBefore('?')?.takeIf { it.isNotBlank() }?.let { href -> File(target,listOf(opfDir,Uri.decode(href)).filter { it.isNotBlank() }.joinToString(File.separator)).canonicalFile }?.takeIf { it.path.startsWith(canonicalTarget.path + File.separator) && it.isFile }?.absolutePath }.ifEmpty { error("EPUB has no readable chapters") } } }

    /**
     * No email, or an email not marked authenticated, opens the login dialog. Otherwise the
     * session is checked on a worker, falling back to the stored oauth_has_password value if that
     * check throws.
     */
    private fun showProfile() { val email=prefs.getString("oauth_email",null); if (!email.isNullOrBlank()) if (!prefs.getBoolean("oauth_authenticated",false)) showLogin() else Thread { val has=runCatching { OAuthApi.checkSession(this,email) }.getOrElse { prefs.getBoolean("oauth_has_password",false) }; runOnUiThread { showProfileDialog(has,email) } }.start() else showLogin() }
    /**
     * Item 0 opens the password dialog; item 1 signs out by removing the token, clearing the
     * authenticated flag and resetting the menu title.
     */
    private fun showProfileDialog(hasPassword:Boolean,email:String) { AlertDialog.Builder(this).setTitle(R.string.profile).setMessage("Email: $email\nDevice: ${OAuthApi.deviceName(this)}").setItems(arrayOf(getString(if (hasPassword) R.string.change_password else R.string.create_password), getString(R.string.sign_out))) { _,w -> if (w==0) passwordDialog(email,hasPassword) else { prefs.edit().remove("oauth_token").putBoolean("oauth_authenticated",false).apply(); toolbar.menu.findItem(R.id.nav_profile)?.title=getString(R.string.profile) } }.setNegativeButton(R.string.cancel,null).show() }
    /**
     * The email must contain '@' and is saved before any network call. A non-empty password must
     * be at least 4 characters after trimming and leads to a password login and a sync; an empty
     * one requests a PIN and opens the PIN dialog.
     */
    private fun showLogin() { val email=EditText(this).apply { hint=getString(R.string.email); setText(prefs.getString("oauth_email","")) }; val password=EditText(this).apply { hint=getString(R.string.password_optional); inputType=InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }; val note=TextView(this).apply { text=getString(R.string.password_note); setTextSize(TypedValue.COMPLEX_UNIT_SP,11f) }; val layout=LinearLayout(this).apply { orientation=LinearLayout.VERTICAL; setPadding(dp(20),dp(8),dp(20),0); addView(email); addView(password); addView(note) }; AlertDialog.Builder(this).setTitle(R.string.profile).setView(layout).setPositiveButton(R.string.continue_label) { _,_ -> val e=email.text.toString().trim(); val p=password.text.toString().trim(); if (!e.contains('@')) { toast("Enter a valid email address"); return@setPositiveButton }; prefs.edit().putString("oauth_email",e).apply(); Thread { try { if (p.isNotEmpty()) { require(p.length >= 4) { "Password must be at least 4 characters." }; OAuthApi.passwordLogin(this,e,p); prefs.edit().putBoolean("oauth_authenticated",true).apply(); sync(false) } else { OAuthApi.sendPin(this,e); runOnUiThread { pinDialog(e) } } } catch (error: Exception) { runOnUiThread { toast(error.message ?: "Sign in failed") } } }.start() }.setNegativeButton(R.string.cancel,null).show() }
    /**
     * Input is limited to 6 digits. The Resend listener is attached after show() so tapping it
     * does not dismiss the dialog; a successful resend replaces it with a fresh dialog.
     */
    private fun pinDialog(email:String) { val input=EditText(this).apply { hint=getString(R.string.pin_hint); inputType=InputType.TYPE_CLASS_NUMBER; filters=arrayOf(InputFilter.LengthFilter(6)) }; val dialog=AlertDialog.Builder(this).setTitle(R.string.profile).setView(input).setPositiveButton(R.string.verify) { _,_ -> Thread { try { OAuthApi.verifyPin(this,email,input.text.toString()); prefs.edit().putBoolean("oauth_authenticated",true).apply(); sync(false); runOnUiThread { toast("Signed in") } } catch (error: Exception) { runOnUiThread { toast(error.message ?: "Verification failed") } } }.start() }.setNeutralButton(R.string.resend,null).setNegativeButton(R.string.cancel,null).show(); dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener { Thread { try { OAuthApi.sendPin(this,email); runOnUiThread { dialog.dismiss(); pinDialog(email) } } catch (error: Exception) { runOnUiThread { toast(error.message ?: "Request failed") } } }.start() } }
    /**
     * The current-password field appears only when the account already has a password; the new
     * value must be 4 to 1024 characters after trimming and match the confirmation.
     */
    private fun passwordDialog(email:String,hasPassword:Boolean) { val current=if (hasPassword) EditText(this).apply { hint=getString(R.string.current_password); inputType=InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD } else null; val password=EditText(this).apply { hint=getString(R.string.new_password); inputType=InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }; val confirm=EditText(this).apply { hint=getString(R.string.confirm_password); inputType=InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }; val layout=LinearLayout(this).apply { orientation=LinearLayout.VERTICAL; setPadding(dp(20),dp(8),dp(20),0); current?.let { addView(it) }; addView(password); addView(confirm) }; AlertDialog.Builder(this).setTitle(if (hasPassword) R.string.change_password else R.string.create_password).setView(layout).setPositiveButton(R.string.save) { _,_ -> val value=password.text.toString().trim(); if (value.length !in 4..1024 || value!=confirm.text.toString().trim()) { toast("Check password length and confirmation"); return@setPositiveButton }; Thread { runCatching { OAuthApi.setPassword(this,email,value,current?.text?.toString()?.trim(),hasPassword) }.onSuccess { runOnUiThread { toast("Password saved") } }.onFailure { error -> runOnUiThread { toast(error.message ?: "Request failed") } } }.start() }.setNegativeButton(R.string.cancel,null).show() }

    /**
     * All checks run on the UI thread, so testing and setting syncing cannot interleave. While a
     * book is opening, the spinner just stops; without sign-in, a toast explains why.
     */
    private fun sync(manual:Boolean) = runOnUiThread { if (pageClosed || syncing) return@runOnUiThread; if (openingBook) { readingRefresh.isRefreshing=false; return@runOnUiThread }; if (!SyncService.isSignedIn(this)) { readingRefresh.isRefreshing=false; toast(getString(R.string.not_signed_in)); return@runOnUiThread }
        syncing=true; readingRefresh.isRefreshing=true
        // Flags are reset before the closed check, so they never stay set after the activity ends.
        Thread { runCatching { SyncService.sync(applicationContext,manual) }.also { result -> runOnUiThread { syncing=false; readingRefresh.isRefreshing=false; // Never touch the view tree after the
            // Activity closes. A server response can otherwise
            // crash when it returns late.
            if (isFinishing || pageClosed) return@runOnUiThread
            // A successful sync reloads whichever view is showing.
            result.onSuccess { toast(getString(R.string.sync_done)); if (showingLibrary) showLibrary() else showRecent() }.onFailure { toast(it.message ?: "Sync failed") }
            // Start the deferred open only from this final state on the UI
            // thread, never from the worker.
            pendingOpenBook?.let { pending -> pendingOpenBook=null; openBook(pending) }
        } } }.start() }
    /**
     * A null result from checkIfDue means no change to show; any exception is discarded.
     */
    private fun checkForAppUpdate() { Thread { runCatching { AppUpdateChecker.checkIfDue(applicationContext)?.let { result -> runOnUiThread { if (!isFinishing) refreshUpdateNotice(result) } } } }.start() }
    /**
     * The update item is visible only when an update is available, titled with its version.
     */
    private fun refreshUpdateNotice(result:AppUpdateChecker.Result) { toolbar.menu.findItem(R.id.nav_update)?.let { it.isVisible=result.available; it.title=getString(R.string.new_update)+" "+result.version } }
    private fun showToast(message:String) = Toast.makeText(this,message,Toast.LENGTH_LONG).show()
    /**
     * Can be called from worker threads because it posts to the UI thread.
     */
    private fun toast(message:String) = runOnUiThread { showToast(message) }
    /**
     * Rounds to the nearest pixel: 52dp at density 2.625 gives 136.5 + 0.5, so 137.
     */
    private fun dp(v:Int):Int = (v * resources.displayMetrics.density + .5f).toInt()

    /**
     * Content URIs get persistable read permission on API 19 and later, with failures ignored.
     * File URIs take their name from the path; others use the provider's display name or
     * book.epub.
     */
    @Deprecated("Uses result API for old Android compatibility")
    @Suppress("DEPRECATION") override fun onActivityResult(requestCode:Int,resultCode:Int,data:Intent?) { super.onActivityResult(requestCode,resultCode,data); if (requestCode==REQUEST_BOOK && resultCode==RESULT_OK) data?.data?.let { uri -> if (Build.VERSION.SDK_INT>=19 && uri.scheme=="content") runCatching { contentResolver.takePersistableUriPermission(uri,Intent.FLAG_GRANT_READ_URI_PERMISSION) }; if (uri.scheme=="file") importBook(uri,File(uri.path!!).name) else importBook(uri,queryDisplayName(uri) ?: "book.epub") } }
    /**
     * Any query failure or missing row gives null.
     */
    private fun queryDisplayName(uri:Uri):String?=runCatching { contentResolver.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME),null,null,null)?.use { if (it.moveToFirst()) it.getString(0) else null } }.getOrNull()
    /**
     * Ties chooseBook's request to the check in onActivityResult.
     */
    companion object { private const val REQUEST_BOOK = 43 }
}
