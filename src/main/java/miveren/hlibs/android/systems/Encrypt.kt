/*
 * Wraps the standard JCA classes to provide HMAC, SHA digests, AES encryption and hex conversion.
 * The string encrypt and decrypt form a round trip. encrypt derives an AES key from the SHA-256 of
 * the key text, encrypts the UTF-8 bytes and hex-encodes the result. decrypt parses the hex with
 * decodeHex and reverses the same steps. An empty key makes both return their input unchanged.
 */
package miveren.hlibs.android.systems

import java.nio.charset.Charset
import java.security.InvalidKeyException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.Mac
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.SecretKeySpec

object Encrypt {

    /**
     * The algorithm name serves both for Mac.getInstance and as the SecretKeySpec algorithm label.
     */
    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    private fun hmac(algo: String, key: ByteArray, message: ByteArray): ByteArray {
        val mac = Mac.getInstance(algo)
        mac.init(SecretKeySpec(key, algo))
        return mac.doFinal(message)
    }

    /**
     * Key and message are both encoded as UTF-8. On any exception the stack trace is printed and
     * an empty string is returned.
     */
    fun HMAC_SHA256(message: String, key: String): String {
        try {
            return bytesToHex(hmac("HmacSHA256", key.toByteArray(), message.toByteArray(Charset.forName("UTF-8"))))
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return ""
    }

    /**
     * Same steps with SHA-512, giving 128 hex characters instead of 64.
     */
    fun HMAC_SHA512(message: String, key: String): String {
        try {
            return bytesToHex(hmac("HmacSHA512", key.toByteArray(), message.toByteArray(Charset.forName("UTF-8"))))
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return ""
    }

    fun SHA1(bytes: ByteArray?): ByteArray {
        var digest: MessageDigest? = null

        try {
            digest = MessageDigest.getInstance("SHA-1")
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }

        return digest!!.digest(bytes)
    }

    fun bytesToHex(bytes: ByteArray): String {
        val HEX_ARRAY = "0123456789abcdef".toCharArray()
        val hexChars = CharArray(bytes.size * 2)
        for (j in bytes.indices) {
            // Masking with 0xFF makes negative bytes unsigned. For example, byte -1 becomes 255,
            // giving 'f' from 255 ushr 4 = 15 and 'f' from 255 and 15 = 15.
            val v = bytes[j].toInt() and 0xFF
            hexChars[j * 2] = HEX_ARRAY[v ushr 4]
            hexChars[j * 2 + 1] = HEX_ARRAY[v and 0x0F]
        }
        return String(hexChars)
    }

    /**
     * Parses two-character chunks as base 16. For example, "0aff" gives 10 and 255, and 255 is
     * stored as -1 by toByte. An odd length throws IllegalStateException, and non-hex characters
     * throw NumberFormatException.
     */
    fun String.decodeHex(): ByteArray {
        check(length % 2 == 0) {  "Must have an even length" }

        return chunkedSequence(2)
            .map { it.toInt(16) }
            .iterator()
            .let { iter -> ByteArray(length / 2) { iter.next().toByte() } }
    }

    @Throws(NoSuchAlgorithmException::class)
    fun getDigest(key: String): ByteArray {
        // The 32-byte SHA-256 result is used directly as an AES-256 key.
        val sha256 = MessageDigest.getInstance("SHA-256")
        return sha256.digest(key.toByteArray(Charset.forName("UTF-8")))
    }

    @Throws(
        InvalidKeyException::class, NoSuchAlgorithmException::class, BadPaddingException::class,
        IllegalBlockSizeException::class, NoSuchPaddingException::class
    )
    fun encrypt(key: String, data: ByteArray?): ByteArray {
        val sha256 = getDigest(key)
        val sk = SecretKeySpec(sha256, "AES")
        // The output is the input rounded up to a 16-byte block, plus a full block when the input
        // is already aligned: 5 bytes give 16, and 16 bytes give 32.
        val cipher = Cipher.getInstance("AES/ECB/PKCS7Padding")
        cipher.init(Cipher.ENCRYPT_MODE, sk)
        return cipher.doFinal(data)
    }

    @JvmOverloads
    fun ByteArray.toHexString(
        separator: CharSequence = " ",
        prefix: CharSequence = "[",
        postfix: CharSequence = "]"
    ): String = joinToString(separator, prefix, postfix) { "%02x".format(it) }

    @Throws(
        InvalidKeyException::class, NoSuchAlgorithmException::class, BadPaddingException::class,
        IllegalBlockSizeException::class, NoSuchPaddingException::class
    )
    /**
     * Uses the same key derivation as encrypt. A wrong key or altered input usually fails at
     * padding removal with BadPaddingException.
     */
    fun decrypt(key: String, encrypted: ByteArray?): ByteArray {
        val sha256 = getDigest(key)
        val sk = SecretKeySpec(sha256, "AES")
        val cipher = Cipher.getInstance("AES/ECB/PKCS7Padding")
        cipher.init(Cipher.DECRYPT_MODE, sk)
        return cipher.doFinal(encrypted)
    }

    @Throws(
        InvalidKeyException::class, NoSuchAlgorithmException::class, BadPaddingException::class,
        IllegalBlockSizeException::class, NoSuchPaddingException::class
    )
    /**
     * For example, "hi" encrypts to one 16-byte block, which becomes 32 hex characters.
     */
    fun encrypt(key: String, data: String): String =
        if (key == "") data else bytesToHex(encrypt(key, data.toByteArray()))

    @Throws(
        InvalidKeyException::class, NoSuchAlgorithmException::class, BadPaddingException::class,
        IllegalBlockSizeException::class, NoSuchPaddingException::class
    )
    /**
     * Expects hex produced by the string encrypt, and decodes the plaintext bytes as UTF-8.
     */
    fun decrypt(key: String, data: String): String =
        if (key == "") data else String(decrypt(key, data.decodeHex()))

}
