/*
 * Unit tests for helpers without screens: Encrypt's hashing and sealing, the library's file
 * helpers, BookIdentity's hash checks, and ReadingSyncData's merging and reading of book records.
 * book() builds a record in the synced shape, each with the same sha512 unless a test overrides
 * it.
 */
package com.zalroria.epubreader

import java.io.File
import miveren.hlibs.android.systems.Encrypt
import miveren.hlibs.android.systems.Encrypt.decodeHex
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PartsTest {
    @get:Rule val temp = TemporaryFolder()
    /**
     * 128 lowercase hex characters, the length of a SHA-512 hex digest, so BookIdentity accepts
     * it.
     */
    private val sha = "ab".repeat(64)

    private fun book(chapter: Int = 0, page: Int = 0, path: String = "", modified: Long = 0, vararg bookmarks: JSONObject) =
        JSONObject().put("sha512", sha).put("chapterIndex", chapter).put("pageIndex", page).put("chapterPath", path)
            .put("progressModifiedAt", modified).put("bookmarks", JSONArray(bookmarks.toList()))

    @Test fun encryptSignsHashesAndRoundTripsWithAKey() {
        // RFC 4231, test case 2.
        assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843", Encrypt.HMAC_SHA256("what do ya want for nothing?", "Jefe"))
        assertEquals("164b7a7bfcf819e2e395fbe73b56e0a387bd64222e831fd610270cd7ea2505549758bf75c05a994a6d034f65f8f0e6fdcaeab1a34d4a6b4b636e070a38bce737", Encrypt.HMAC_SHA512("what do ya want for nothing?", "Jefe"))
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Encrypt.bytesToHex(Encrypt.SHA1("abc".toByteArray())))
        assertEquals("00ff10", Encrypt.bytesToHex("00ff10".decodeHex()))

        // A sealed string must be 64 lowercase hex characters for this input and opens only with
        // the same key; another key throws rather than giving text.
        val sealed = Encrypt.encrypt("key", "reading position")
        assertTrue(sealed.matches(Regex("[0-9a-f]{64}")))
        assertEquals("reading position", Encrypt.decrypt("key", sealed))
        assertThrows(Exception::class.java) { Encrypt.decrypt("other key", sealed) }
        assertEquals("plain", Encrypt.encrypt("", "plain"))
    }

    @Test fun theLibraryHelpersFilterNameAndSort() {
        val epub = temp.newFile("Book.EPUB")
        // Only files ending in .epub in any case pass; a folder with that ending does not.
        assertTrue(EpubFileFilter(epub))
        assertFalse(EpubFileFilter(temp.newFolder("folder.epub")))
        assertFalse(EpubFileFilter(temp.newFile("notes.txt")))
        assertEquals("file://${epub.path.replace(" ", "%20")}" to "Book.EPUB", FileToUriAndName(epub))
        assertEquals("c2", Regex("""idref="([^"]+)"""").find("""<itemref idref="c2"/>""")!!.let(ChapterIdExtractor))
        val books = listOf(JSONObject().put("t", "none"), JSONObject().put("t", "old").put("lastOpened", 1), JSONObject().put("t", "new").put("lastOpened", 9))
        // Records with lastOpened come first, larger values before smaller, and a record without
        // it last.
        assertEquals(listOf("new", "old", "none"), books.sortedWith(RecentLastOpenedComparator<Any>()).map { it.getString("t") })
    }

    @Test fun aBookIsKnownByTheSha512OfItsStoredCopy() {
        // Normalizing lowercases a 128-character hex hash and gives null for 126 characters or for
        // non-hex text.
        assertEquals(sha, BookIdentity.normalize(sha.uppercase()))
        assertNull(BookIdentity.normalize("ab".repeat(63)))
        assertNull(BookIdentity.normalize("xy".repeat(64)))

        val folder = temp.newFolder("book")
        val copy = File(folder, "book.epub").apply { writeText("first") }
        val stored = JSONObject().put("sha512", BookIdentity.sha512(copy)).put("folder", folder.path)
        assertEquals(128, stored.getString("sha512").length)
        // matches hashes book.epub inside the record's folder and compares the result with the
        // stored sha512.
        assertTrue(BookIdentity.matches(stored))
        // Same size and modification time: the known hash is reused unless asked afresh.
        val time = copy.lastModified()
        copy.writeText("other"); copy.setLastModified(time)
        assertTrue(BookIdentity.matches(stored))
        assertFalse(BookIdentity.matches(stored, true))
        copy.delete()
        assertFalse(BookIdentity.matches(stored))
    }

    @Test fun mergingKeepsTheRightPositionAndUnitesBookmarksLessDeletions() {
        fun kept(first: JSONObject, second: JSONObject, preferSecond: Boolean = false, force: Boolean = false) =
            ReadingSyncData.mergeBook(first, second, preferSecond, force).getInt("pageIndex")
        // In these cases a record at chapter 0, page 0 gives way to the other: page 2 wins from
        // either side, whatever the paths.
        assertEquals(2, kept(book(page = 2), book()))
        assertEquals(2, kept(book(path = "a.xhtml"), book(page = 2)))
        assertEquals(3, kept(book(page = 2, path = "a"), book(page = 3, path = "b"), force = true))
        // Unless force takes the second record, the later progressModifiedAt wins, here 20 over
        // 10; on a tie the first is kept unless preferSecond is set.
        assertEquals(2, kept(book(page = 2, path = "a", modified = 20), book(page = 3, path = "b", modified = 10)))
        assertEquals(3, kept(book(page = 2, path = "a", modified = 10), book(page = 3, path = "b", modified = 10), preferSecond = true))
        assertEquals(2, kept(book(page = 2, path = "a", modified = 10), book(page = 3, path = "b", modified = 10)))

        val mark = { id: String -> JSONObject().put("id", id).put("chapterIndex", 0).put("pageIndex", 1) }
        // The first copy has bookmark "kept" and deletions for "gone" at 5 and for an entry with
        // no id at 6.
        val deleted = book(0, 0, "", 0, mark("kept")).put("deletedBookmarks", JSONArray().put(JSONObject().put("id", "gone").put("deletedAt", 5)).put(JSONObject().put("deletedAt", 6)))
        val merged = ReadingSyncData.mergeBook(deleted, book(0, 0, "", 0, mark("gone"), mark("new")), false)
        // "gone" is dropped as deleted, so the union is the first copy's "kept" then the second's
        // "new".
        assertEquals(listOf("kept", "new"), (0 until 2).map { merged.getJSONArray("bookmarks").getJSONObject(it).getString("id") })
        assertEquals(1, merged.getJSONArray("deletedBookmarks").length())
        assertThrows(IllegalArgumentException::class.java) { ReadingSyncData.mergeBook(book(), book().put("sha512", "cd".repeat(64)), false) }
    }

    @Test fun serverDataIsReadStrictlyAndLocalDataLeniently() {
        val snapshot = JSONObject().put("books", JSONArray().put(book(page = 1)).put(book(page = 4)).put(JSONObject().put("sha512", "bad")))
        // Leniently the bad record is skipped and, of two with the same hash, the first one (page
        // 1) stays.
        assertEquals(setOf(sha), ReadingSyncData.indexed(snapshot).keys)
        assertEquals(1, ReadingSyncData.indexed(snapshot)[sha]!!.getInt("pageIndex"))
        // Strict reading throws on such a snapshot and on one with no books array.
        assertThrows(IllegalArgumentException::class.java) { ReadingSyncData.indexed(snapshot, strict = true) }
        assertThrows(IllegalArgumentException::class.java) { ReadingSyncData.indexed(JSONObject(), strict = true) }
        assertTrue(ReadingSyncData.indexed(JSONObject()).isEmpty())
        assertThrows(IllegalArgumentException::class.java) { ReadingSyncData.record(book().put("bookmarks", JSONArray().put("not an object"))) }
    }
}
