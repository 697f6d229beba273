package com.zalroria.epubreader

import java.io.File
import java.security.MessageDigest
import java.util.Locale
import miveren.hlibs.android.systems.Encrypt
import org.json.JSONObject

/**
 * A book is known by the SHA-512 of its EPUB file, whose stored copy is <folder>/book.epub.
 */
object BookIdentity {
    private val SHA512 = Regex("[0-9a-f]{128}")

    /**
     * The last hash of each stored copy, by path, with the size and modification time it had.
     */
    private val hashes = HashMap<String, Triple<Long, Long, String>>()

    /**
     * The file's SHA-512 in lowercase hex.
     */
    fun sha512(file: File): String {
        val digest = MessageDigest.getInstance("SHA-512")
        file.forEachBlock(64 * 1024) { buffer, read -> digest.update(buffer, 0, read) }
        return Encrypt.bytesToHex(digest.digest())
    }

    /**
     * The hash in the one form that every comparison uses, 128 lowercase hex digits, or null when
     * the value is no SHA-512.
     */
    fun normalize(value: String?): String? = value?.lowercase(Locale.ROOT)?.takeIf { SHA512.matches(it) }

    /**
     * Whether the book's stored copy exists and hashes to its sha512. Unless [fresh], the hash of
     * a file unchanged since it was last hashed (same path, size and modification time) is reused.
     */
    fun matches(book: JSONObject, fresh: Boolean = false): Boolean {
        val sha = normalize(book.optString("sha512")) ?: return false
        val file = File(book.optString("folder"), "book.epub")
        if (!file.isFile) return false
        val size = file.length()
        val modified = file.lastModified()
        val known = synchronized(hashes) { hashes[file.absolutePath] }
        val hash = known?.takeIf { !fresh && it.first == size && it.second == modified }?.third
            ?: sha512(file).also { synchronized(hashes) { hashes[file.absolutePath] = Triple(size, modified, it) } }
        return hash == sha
    }
}
