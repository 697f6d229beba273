/*
 * Keeps each book's reading state (progress and bookmarks, including bookmark deletions) on the
 * device and reconciles it with a remote JSON store over HTTP. Local state is kept in two files
 * under filesDir, both written through AtomicFile: library.json holds the book list, and
 * reading-sync.json holds a snapshot stamped with its owner's email. sync reads the server value,
 * merges it per SHA-512 with the local snapshot, writes the result back into the library and the
 * snapshot, and uploads only if something changed. storeLock guards every file access, while
 * syncLock serialises whole syncs; a method that needs both always takes syncLock first.
 */
package com.zalroria.epubreader

import android.content.Context
import androidx.core.util.AtomicFile
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONObject

internal object SyncService {
    private const val ENDPOINT = "https://api.readersync.example/appdata"
    private val JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8")
    private const val PREFS = "lunar_preferences"
    private const val APP_ID = "YOUR_APP_ID"
    private const val KEY = "reading-sync"
    /**
     * Held only inside syncLock, never around network calls, so that saveBook can run while a sync
     * is waiting on the server.
     */
    private val syncLock = Any()
    private val storeLock = Any()

    /**
     * Requires the flag plus a non-blank email and token, and treats missing stored strings as
     * blank.
     */
    fun isSignedIn(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return prefs.getBoolean("oauth_authenticated", false) &&
            !prefs.getString("oauth_email", null).isNullOrBlank() &&
            !prefs.getString("oauth_token", null).isNullOrBlank()
    }

    fun sync(context: Context, forceUpload: Boolean) {
        synchronized(syncLock) {
            // Fails before any network call when signed out.
            if (!isSignedIn(context)) throw IllegalStateException(context.getString(R.string.not_signed_in))
            val session = credentials(context, "read")
            val server = read(context, session)
            val serverModified = server?.modifiedAt() ?: 0L
            // A 404 from read gives a null server value and therefore an empty index.
            val serverIndex = server?.let { ReadingSyncData.indexed(it, serverModified, strict = true) }.orEmpty().toMutableMap()
            // If BookIdentity.matches throws for a book, that book is treated as not matching and
            // left out, so the sync is not aborted.
            val books = readBooks(context).filter { runCatching { BookIdentity.matches(it) }.getOrDefault(false) }
            val activeShas = books.mapNotNull { BookIdentity.normalize(it.optString("sha512")) }.toSet()

            var snapshot: JSONObject
            var shouldUpload: Boolean
            synchronized(storeLock) {
                // The server read ran without storeLock, so the sign-in is checked again before
                // any file is touched.
                checkSession(context, session)
                val local = localSnapshotLocked(context, false)
                val localIndex = ReadingSyncData.indexed(local, local.modifiedAt()).toMutableMap()
                val list = loadBooksLocked(context)
                // Local records for books outside activeShas are dropped so they add nothing; any
                // server record for them passes through unchanged.
                list.forEach { book ->
                    BookIdentity.normalize(book.optString("sha512"))?.takeIf { it !in activeShas }?.let(localIndex::remove)
                }
                // A copy is made so that serverIndex stays as the server sent it for the
                // comparison that builds previous.
                val remote = serverIndex.mapValues { it.value }.toMutableMap()
                localIndex.forEach { (sha, localRecord) ->
                    val remoteRecord = remote[sha]
                    remote[sha] = if (remoteRecord == null) {
                        localRecord
                    } else {
                        // Compares whole-snapshot times, so on a tie the server record is the
                        // first argument and the local one is not preferred; if mergeBook returns
                        // null, the local record is used.
                        val preferLocal = local.modifiedAt() > serverModified
                        ReadingSyncData.mergeBook(
                            remoteRecord,
                            localRecord,
                            preferLocal,
                            forceUpload && sha in activeShas,
                        ) ?: localRecord
                    }
                }
                // Sorting by SHA makes the serialised arrays independent of map order, so the
                // string comparison below only sees content differences.
                val merged = JSONArray(remote.toSortedMap().values.toList())
                val previous = JSONArray(serverIndex.toSortedMap().values.toList())
                // An empty merged list is never uploaded, even when forced. Otherwise an upload
                // happens when it is forced, when the server had no value, or when the merged
                // content differs.
                shouldUpload = merged.length() > 0 && (forceUpload || server == null || merged.toString() != previous.toString())
                // The new time is strictly later than every known time, e.g. now 1000, local 1500,
                // server 1200 gives 1501. Without an upload the server's time is kept.
                val modifiedAt = if (shouldUpload) {
                    maxOf(
                        System.currentTimeMillis(),
                        local.modifiedAt(),
                        serverModified,
                    ) + 1
                } else serverModified
                snapshot = JSONObject()
                    .put("modifiedAt", formatModifiedAt(modifiedAt))
                    .put("books", merged)
                applyReadingLocked(context, list, remote, activeShas)
                saveSnapshotFile(context, snapshot)
            }
            // The upload runs outside storeLock; if it fails, the local files already hold the
            // merged state.
            if (shouldUpload) {
                checkSession(context, session)
                upload(context, snapshot, session)
            }
        }
    }

    fun localSnapshot(context: Context, touch: Boolean = false): JSONObject =
        synchronized(storeLock) { localSnapshotLocked(context, touch) }

    /**
     * Rebuilds the snapshot from the previous cache overlaid with every library book, with the
     * library record passed as the preferred second argument. The result is written back to disk
     * on every call.
     */
    private fun localSnapshotLocked(context: Context, touch: Boolean): JSONObject {
        val previous = loadSnapshotLocked(context)
        val previousModified = previous?.modifiedAt() ?: 0L
        val index = previous?.let { ReadingSyncData.indexed(it, previousModified, strict = true) }.orEmpty().toMutableMap()
        loadBooksLocked(context).forEach { book ->
            val sha = BookIdentity.normalize(book.optString("sha512")) ?: return@forEach
            val record = ReadingSyncData.record(book)
            index[sha] = index[sha]?.let { ReadingSyncData.mergeBook(it, record, preferSecond = true) } ?: record
        }
        // With touch set, the timestamp moves forward even if the clock is behind, e.g. previous
        // 5000 and clock 4000 gives 5001. An empty index never changes the time.
        val modifiedAt = if (touch && index.isNotEmpty()) {
            maxOf(System.currentTimeMillis(), previousModified + 1)
        } else previousModified
        return JSONObject()
            .put("modifiedAt", formatModifiedAt(modifiedAt))
            .put("books", JSONArray(index.toSortedMap().values.toList()))
            .also { saveSnapshotFile(context, it) }
    }

    fun readBooks(context: Context): List<JSONObject> =
        synchronized(storeLock) { loadBooksLocked(context) }

    private fun loadBooksLocked(context: Context): MutableList<JSONObject> {
        val file = booksFile(context)
        // A leftover .bak also counts as present, because AtomicFile.openRead restores the backup
        // before reading.
        return if (file.exists() || File("${file.path}.bak").exists()) {
            val array = JSONArray(readAtomic(file))
            MutableList(array.length()) { array.getJSONObject(it) }
        } else mutableListOf()
    }

    private fun loadSnapshotLocked(context: Context): JSONObject? {
        val file = File(context.filesDir, "reading-sync.json")
        return if (file.exists() || File("${file.path}.bak").exists()) {
            JSONObject(readAtomic(file))
                .takeIf {
                    val owner = it.optString("localOwnerEmail")
                    owner.isBlank() ||
                    owner.equals(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("oauth_email", "").orEmpty(), ignoreCase = true)
                }
        } else null
    }

    /**
     * Takes syncLock and then storeLock, the same order sync uses, so the two cannot deadlock.
     */
    fun prepareBook(context: Context, book: JSONObject): JSONObject = synchronized(syncLock) {
        synchronized(storeLock) {
        val prepared = ReadingSyncData.copy(book)
        val sha = BookIdentity.normalize(prepared.optString("sha512")) ?: throw IllegalStateException("Invalid book SHA-512")
        prepared.put("sha512", sha)
        // The stored library copy is merged in as the preferred side, and the cached snapshot
        // record is then merged as the preferred side on top of that.
        loadBooksLocked(context).firstOrNull { BookIdentity.normalize(it.optString("sha512")) == sha }?.let { local ->
            ReadingSyncData.applyReading(prepared, ReadingSyncData.mergeBook(prepared, local, preferSecond = true))
        }
        loadSnapshotLocked(context)?.let { cache ->
            val cached = ReadingSyncData.indexed(cache, cache.modifiedAt())[sha]
            if (cached != null) {
                ReadingSyncData.applyReading(prepared, ReadingSyncData.mergeBook(cached, prepared, preferSecond = false))
            }
        }
        prepared
        }
    }

    fun saveBook(context: Context, incoming: JSONObject): JSONObject = synchronized(storeLock) {
        val sha = BookIdentity.normalize(incoming.optString("sha512")) ?: throw IllegalStateException("Invalid book SHA-512")
        val list = loadBooksLocked(context)
        val existing = list.firstOrNull { BookIdentity.normalize(it.optString("sha512")) == sha }
        val merged = ReadingSyncData.copy(incoming).put("sha512", sha)
        // Only the two bookmark arrays are merged from the existing entry; every other field comes
        // from the incoming book.
        if (existing != null) {
            val book = ReadingSyncData.mergeBook(existing, merged, preferSecond = true)
            merged.put("bookmarks", book.getJSONArray("bookmarks")).put("deletedBookmarks", book.getJSONArray("deletedBookmarks"))
        }
        // A book saved for the first time never counts as a progress change.
        val progressChanged = existing != null && (
            existing.optInt("chapterIndex") != merged.optInt("chapterIndex") ||
                existing.optInt("pageIndex") != merged.optInt("pageIndex")
            )
        if (progressChanged) {
            // The stamp is later than both earlier stamps, e.g. existing 2000, incoming 2000,
            // clock 1500 gives 2001.
            merged.put(
                "progressModifiedAt",
                maxOf(
                    System.currentTimeMillis(),
                    (existing?.optLong("progressModifiedAt") ?: 0L) + 1,
                    merged.optLong("progressModifiedAt") + 1,
                ),
            )
        } else if (!merged.has("progressModifiedAt")) {
            // With no stamp on the incoming book, the existing one is inherited, or 0 when the
            // book is new.
            merged.put("progressModifiedAt", existing?.optLong("progressModifiedAt") ?: 0L)
        }
        // Compare serialized arrays; JSONArray has no value equality.
        val bookmarksChanged =
            (existing?.optJSONArray("bookmarks")?.toString() ?: "") != (merged.optJSONArray("bookmarks")?.toString() ?: "") ||
                (existing?.optJSONArray("deletedBookmarks")?.toString() ?: "") != (merged.optJSONArray("deletedBookmarks")?.toString() ?: "")
        // Drops every entry with this SHA and puts the saved book first in the list.
        list.removeAll { BookIdentity.normalize(it.optString("sha512")) == sha }
        list.add(0, merged)
        writeAtomic(booksFile(context), JSONArray(list).toString())
        // The snapshot time is bumped only when progress or bookmarks changed.
        localSnapshotLocked(context, progressChanged || bookmarksChanged)
        merged
    }

    /**
     * Appends a tombstone carrying the deletion time to the book in place, keyed by id when that
     * is non-blank and by bookmarkKey otherwise. Nothing is written to disk here.
     */
    fun deleteBookmark(book: JSONObject, mark: JSONObject) {
        val deleted = book.optJSONArray("deletedBookmarks") ?: JSONArray()
        val marker = JSONObject().put("deletedAt", System.currentTimeMillis())
        // put returns the marker, which is never null, so the elvis branch runs only for a blank
        // id.
        mark.optString("id").takeIf { it.isNotBlank() }?.let { marker.put("id", mark.optString("id")) }
            ?: marker.put("bookmarkKey", ReadingSyncData.bookmarkKey(mark))
        book.put("deletedBookmarks", deleted.put(marker))
    }

    /**
     * Callers hold storeLock. Only active books receive the merged reading state, and the whole
     * list is rewritten afterwards.
     */
    private fun applyReadingLocked(
        context: Context,
        books: List<JSONObject>,
        remote: Map<String, JSONObject>,
        activeShas: Set<String>,
    ) {
        books.forEach { book ->
            val sha = BookIdentity.normalize(book.optString("sha512")) ?: return@forEach
            if (sha in activeShas) remote[sha]?.let { ReadingSyncData.applyReading(book, it) }
        }
        // An empty list is not written, so no empty library file is created.
        if (books.isNotEmpty()) writeAtomic(booksFile(context), JSONArray(books).toString())
    }

    private fun readAtomic(file: File): String =
        AtomicFile(file).openRead().bufferedReader(Charsets.UTF_8).use { it.readText() }

    /**
     * On any failure, failWrite discards the partial write and leaves the previous file contents;
     * the error is then rethrown.
     */
    private fun writeAtomic(file: File, content: String) {
        file.parentFile?.mkdirs()
        val atomic = AtomicFile(file)
        val stream = atomic.startWrite()
        try {
            stream.write(content.toByteArray(Charsets.UTF_8))
            atomic.finishWrite(stream)
        } catch (error: Throwable) {
            atomic.failWrite(stream)
            throw error
        }
    }

    /**
     * Throws if the user signed out or the stored email or token no longer equals the values
     * captured by credentials.
     */
    private fun checkSession(context: Context, session: JSONObject) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (!isSignedIn(context) ||
            prefs.getString("oauth_email", "") != session.optString("email") ||
            prefs.getString("oauth_token", "") != session.optString("token")
        ) {
            throw IllegalStateException("Sign-in session changed. Please sync again.")
        }
    }

    private fun saveSnapshotFile(context: Context, value: JSONObject) {
        // The owner tag is what loadSnapshotLocked checks, and upload removes it before sending.
        val owner = ReadingSyncData.copy(value)
            .put("localOwnerEmail", context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("oauth_email", ""))
        writeAtomic(File(context.filesDir, "reading-sync.json"), owner.toString())
    }

    /**
     * Builds a new formatter on each call, so no SimpleDateFormat instance is shared between
     * threads.
     */
    private fun formatModifiedAt(time: Long): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date(time))

    // Accepts epoch milliseconds or ISO-8601 with optional fraction and zone offset.
    private fun JSONObject.modifiedAt(): Long {
        // A plain number is taken as epoch milliseconds; anything the pattern rejects gives 0, the
        // oldest possible time.
        val raw = optString("modifiedAt")
        raw.toLongOrNull()?.let { return it }
        val match = Regex("""^(\d{4}-\d{2}-\d{2}T\d{2}:\d{2}:\d{2})(?:\.(\d+))?(Z|([+-])(\d{2}):?(\d{2}))$""")
            .matchEntire(raw) ?: return 0L
        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        val base = formatter.parse(match.groupValues[1])?.time ?: return 0L
        // A fraction is cut or padded to three digits, e.g. ".5" gives 500 and ".123456" gives
        // 123.
        val millis = match.groupValues[2].padEnd(3, '0').take(3).toLongOrNull() ?: 0L
        val offsetMilliseconds = ((match.groupValues[5].toLongOrNull() ?: 0L) * 60 +
            (match.groupValues[6].toLongOrNull() ?: 0L)) * 60 * 1000
        // A positive offset is subtracted to get UTC, e.g. "+05:30" takes off (5*60+30)*60*1000 =
        // 19800000 ms.
        val direction = if (match.groupValues[4] == "+") -1 else 1
        return base + millis + direction * offsetMilliseconds
    }

    private fun booksFile(context: Context): File = File(context.filesDir, "library.json")

    /**
     * Builds the session that is sent with each request and later compared by checkSession; read
     * and upload overwrite its action.
     */
    private fun credentials(context: Context, action: String): JSONObject {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return JSONObject()
            .put("action", action)
            .put("email", prefs.getString("oauth_email", ""))
            .put("token", OAuthApi.token(context))
            .put("appId", APP_ID)
            .put("keyName", KEY)
    }

    private fun read(context: Context, session: JSONObject): JSONObject? {
        val request = ReadingSyncData.copy(session).put("action", "read")
        val (status, text) = post(context, request)
        if (status == 404) return null
        if (status !in 200..299) throw IllegalStateException("Sync read failed ($status). ${text.take(240)}")
        // A success response without a "value" object is treated as an error, not as an empty
        // store.
        return JSONObject(text).optJSONObject("value") ?: throw IllegalStateException("Invalid server sync value")
    }

    private fun upload(context: Context, snapshot: JSONObject, session: JSONObject) {
        val cloud = ReadingSyncData.copy(snapshot).apply { remove("localOwnerEmail") }
        val body = ReadingSyncData.copy(session).put("action", "save").put("value", cloud)
        val (status, text) = post(context, body)
        // Any non-2xx status throws, with at most 240 characters of the response body in the
        // message.
        if (status !in 200..299) throw IllegalStateException("Sync upload failed ($status). ${text.take(240)}")
    }

    private fun post(context: Context, body: JSONObject): Pair<Int, String> {
        val request = Request.Builder()
            .url(ENDPOINT)
            .post(RequestBody.create(JSON_MEDIA_TYPE, body.toString()))
            .build()
        // A 401 becomes a session-expired error for every caller; all other statuses are returned
        // with the body text.
        return LegacyTls.client(context).newCall(request).execute().use { response ->
            val text = response.body()?.string().orEmpty()
            if (response.code() == 401) throw IllegalStateException("Sign-in session expired. Sign in again.")
            response.code() to text
        }
    }

}
