/*
 * Normalizes and merges per-book reading state, meaning the position plus bookmark and deletion
 * lists, keyed by the normalized SHA-512. record builds a canonical book and deduplicates its
 * lists with the same helpers that mergeBook uses for two books. indexed applies record to every
 * book in a snapshot and folds duplicate hashes together through mergeBook. applyReading copies
 * fields onto an existing object. Bookmarks are matched by bookmarkKey, and any bookmark whose key
 * appears among the merged deletions is dropped, so a deletion on either side beats a bookmark
 * with that key.
 */
package com.zalroria.epubreader

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object ReadingSyncData {
    @Throws(JSONException::class)
    fun copy(value: JSONObject): JSONObject = JSONObject(value.toString())

    /**
     * The key comes from the trimmed id, else from bookmarkKey, else from the position; with
     * neither set, htmlPath "a\b.html", chapter 2, page 5 and createdAt 100 give
     * "position:a/b.html|2|5|100".
     */
    fun bookmarkKey(mark: JSONObject): String {
        val id = mark.optString("id").trim()
        if (id.isNotEmpty()) return "id:$id"
        return mark.optString("bookmarkKey").ifBlank {
            "position:${mark.optString("htmlPath").replace('\\', '/')}|${mark.optInt("chapterIndex")}|${mark.optInt("pageIndex")}|${mark.optLong("createdAt")}"
        }
    }

    /**
     * A null array becomes empty and non-object entries are skipped; record and indexed detect
     * skipped entries by comparing this size with length().
     */
    private fun JSONArray?.objects(): List<JSONObject> {
        if (this == null) return emptyList()
        return (0 until length()).mapNotNull { optJSONObject(it) }
    }

    @Throws(JSONException::class)
    private fun mergedDeletions(local: JSONObject, server: JSONObject): JSONArray {
        val result = LinkedHashMap<String, JSONObject>()
        for (item in local.optJSONArray("deletedBookmarks").objects() + server.optJSONArray("deletedBookmarks").objects()) {
            val key = bookmarkKey(item)
            // Tombstones with neither id nor bookmarkKey are dropped, even though bookmarkKey
            // would give them a position key.
            if (item.optString("id").isBlank() && item.optString("bookmarkKey").isBlank()) continue
            // The latest deletedAt wins per key; on a tie, the later item replaces the earlier
            // one, and server items come after local ones.
            if (item.optLong("deletedAt") >= (result[key]?.optLong("deletedAt") ?: 0L)) result[key] = copy(item)
        }
        // Sorting by key makes the output order independent of input order.
        return JSONArray(result.toSortedMap().values.toList())
    }

    @Throws(JSONException::class)
    private fun mergedBookmarks(local: JSONObject, server: JSONObject, deletions: JSONArray): JSONArray {
        // Deletions from both sides apply regardless of timestamps, so a bookmark deleted on one
        // side is removed even if the other side still has it.
        val removed = deletions.objects().map { bookmarkKey(it) }.toSet()
        val result = LinkedHashMap<String, JSONObject>()
        for (item in local.optJSONArray("bookmarks").objects() + server.optJSONArray("bookmarks").objects()) {
            val key = bookmarkKey(item)
            if (key in removed) continue
            if (item.optLong("createdAt") >= (result[key]?.optLong("createdAt") ?: 0L)) result[key] = copy(item)
        }
        return JSONArray(result.toSortedMap().values.toList())
    }

    /**
     * A position of 0/0 counts as none, and so do negative indexes.
     */
    fun hasPosition(book: JSONObject): Boolean = book.optInt("chapterIndex") > 0 || book.optInt("pageIndex") > 0

    fun mergeBook(first: JSONObject, second: JSONObject, preferSecond: Boolean, forceSecond: Boolean = false): JSONObject {
        val firstSha = BookIdentity.normalize(first.optString("sha512"))
        val secondSha = BookIdentity.normalize(second.optString("sha512"))
        // Both hashes must normalize to the same non-null value; otherwise require throws
        // IllegalArgumentException.
        require(firstSha != null && firstSha == secondSha) { "Cannot merge books with different SHA-512 hashes" }

        val firstModifiedAt = first.optLong("progressModifiedAt")
        val secondModifiedAt = second.optLong("progressModifiedAt")
        // Decides whose reading position is kept; bookmarks and deletions are merged from both.
        val keepFirstPosition = when {
            hasPosition(first) && !hasPosition(second) -> true
            hasPosition(second) && !hasPosition(first) -> false
            second.optString("chapterPath").isBlank() && first.optString("chapterPath").isNotBlank() -> true
            first.optString("chapterPath").isBlank() && second.optString("chapterPath").isNotBlank() -> false
            forceSecond -> false
            firstModifiedAt > 0L && secondModifiedAt == 0L -> true
            secondModifiedAt > 0L && firstModifiedAt == 0L -> false
            // For example, if first is at page 3 with modification time 200 and second is at page
            // 5 with time 100, and both have a chapterPath, this branch keeps first.
            firstModifiedAt > 0L && secondModifiedAt > 0L && firstModifiedAt != secondModifiedAt -> firstModifiedAt > secondModifiedAt
            else -> !preferSecond
        }
        // record re-normalizes the chosen side, then its lists are replaced by merges of both
        // sides' raw lists.
        return record(if (keepFirstPosition) first else second).apply {
            val deletions = mergedDeletions(first, second)
            put("deletedBookmarks", deletions)
            put("bookmarks", mergedBookmarks(first, second, deletions))
        }
    }

    @Throws(JSONException::class)
    fun record(book: JSONObject, fallbackTime: Long = 0L): JSONObject {
        // A missing or invalid hash throws IllegalStateException, while a malformed list throws
        // IllegalArgumentException.
        val sha = BookIdentity.normalize(book.optString("sha512"))
            ?: error("Invalid book SHA-512")
        for (key in arrayOf("bookmarks", "deletedBookmarks")) {
            if (book.has(key) && !book.isNull(key)) {
                val array = book.optJSONArray(key)
                // A list that is present and not null must be an array whose every entry is an
                // object.
                require(array != null && array.objects().size == array.length()) { "Invalid $key for book $sha" }
            }
        }
        return JSONObject()
            .put("sha512", sha)
            .put("chapterIndex", book.optInt("chapterIndex").coerceAtLeast(0))
            .put("pageIndex", book.optInt("pageIndex").coerceAtLeast(0))
            .put("chapterPath", book.optString("chapterPath").replace('\\', '/'))
            .put("progressModifiedAt", book.optLong("progressModifiedAt", fallbackTime).coerceAtLeast(0L))
            .also { record ->
                val deletions = mergedDeletions(book, JSONObject())
                record.put("deletedBookmarks", deletions)
                record.put("bookmarks", mergedBookmarks(book, JSONObject(), deletions))
            }
    }

    @Throws(JSONException::class)
    fun indexed(snapshot: JSONObject, fallbackTime: Long = 0L, strict: Boolean = false): LinkedHashMap<String, JSONObject> {
        val books = snapshot.optJSONArray("books")
        // In strict mode, missing books, non-object entries or an invalid hash throw; otherwise
        // they are skipped.
        if (strict) {
            require(books != null) { "Invalid server sync data: missing books" }
            require(books.objects().size == books.length()) { "Invalid server book record" }
        }
        val result = LinkedHashMap<String, JSONObject>()
        for (book in books.objects()) {
            val normalized = BookIdentity.normalize(book.optString("sha512"))
            if (strict) requireNotNull(normalized) { "Invalid server book SHA-512" }
            normalized?.let {
                val saved = record(book, fallbackTime)
                // A repeated hash merges with the earlier record as first and preferSecond false,
                // so in a full tie the earlier position is kept.
                result[it] = result[it]?.let { old -> mergeBook(old, saved, false) } ?: saved
            }
        }
        return result
    }

    /**
     * Copies only the keys present in reading, without normalizing them, and leaves the other
     * fields unchanged; a hash mismatch or an invalid hash throws IllegalArgumentException.
     */
    fun applyReading(target: JSONObject, reading: JSONObject) {
        val sha = BookIdentity.normalize(target.optString("sha512"))
        require(sha != null && sha == BookIdentity.normalize(reading.optString("sha512")))
        arrayOf("chapterIndex", "pageIndex", "chapterPath", "progressModifiedAt", "bookmarks", "deletedBookmarks").forEach {
            if (reading.has(it)) target.put(it, reading.get(it))
        }
    }
}
