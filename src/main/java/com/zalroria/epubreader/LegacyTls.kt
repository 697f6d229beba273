/*
 * Lazily builds one shared OkHttpClient and caches it for all later callers. Its TLS trust first
 * asks the system store, and only when that rejects a server chain does it ask a key store holding
 * just the certificate from R.raw.isrg_root_x1. client builds this under a lock and rejects the
 * bundled certificate unless its SHA-256 matches a constant. CombinedTrustManager performs the
 * two-step check and merges the accepted issuers of both stores.
 */
package com.zalroria.epubreader

import android.content.Context
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient

/**
 * Builds an HTTP client that trusts the system store and, as a fallback,
 * the bundled ISRG Root X1 certificate (verified by its SHA-256 fingerprint).
 */
object LegacyTls {
    /**
     * Lowercase hex SHA-256 of the bundled certificate's DER encoding, compared ignoring case.
     */
    private const val ISRG_ROOT_X1_SHA256 =
        "96bcec06264976f37460779acf28c5a7cfe8a3c0aae11a8ffcee05c0bddf08c6"

    /**
     * Volatile so the unlocked fast path in client sees a client fully published by another
     * thread.
     */
    @Volatile
    private var cachedClient: OkHttpClient? = null

    /**
     * Uses double-checked locking: the first read skips the lock once a client is built, and the
     * second read inside synchronized stops two threads from both building one. Any failure throws
     * before caching, so a later call tries again.
     */
    fun client(context: Context): OkHttpClient {
        cachedClient?.let { return it }
        return synchronized(this) {
            cachedClient?.let { return@synchronized it }
            val systemTrust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply {
                // A null KeyStore makes the factory use the platform's default trust store.
                init(null as KeyStore?)
            }.trustManagers.filterIsInstance<X509TrustManager>().firstOrNull()
                ?: error("System X.509 trust manager is unavailable")

            // Reads through the application context; use closes the raw stream even if parsing
            // throws.
            val rootCertificate = context.applicationContext.resources
                .openRawResource(R.raw.isrg_root_x1)
                .use { input ->
                    CertificateFactory.getInstance("X.509")
                        .generateCertificate(input) as X509Certificate
                }
            val fingerprint = MessageDigest.getInstance("SHA-256")
                .digest(rootCertificate.encoded)
                .joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xff) }
            if (!fingerprint.equals(ISRG_ROOT_X1_SHA256, ignoreCase = true)) {
                error("Bundled ISRG Root X1 certificate fingerprint does not match")
            }
            val pinnedStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
                // load(null, null) creates an empty store, which is needed before entries can be
                // added.
                load(null, null)
                setCertificateEntry("lets-encrypt-isrg-root-x1", rootCertificate)
            }
            val letsEncryptTrust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply {
                init(pinnedStore)
            }.trustManagers.filterIsInstance<X509TrustManager>().firstOrNull()
                ?: error("Let's Encrypt X.509 trust manager is unavailable")
            val trustManager = CombinedTrustManager(systemTrust, letsEncryptTrust)
            val sslContext = SSLContext.getInstance("TLS").apply {
                init(null, arrayOf<TrustManager>(trustManager), SecureRandom())
            }
            // Offers modern TLS first, then the compatible spec, with 20-second connect, read and
            // write timeouts, and caches the client while still holding the lock.
            OkHttpClient.Builder()
                .sslSocketFactory(sslContext.socketFactory, trustManager)
                .connectionSpecs(listOf(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS))
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .build()
                .also { cachedClient = it }
        }
    }

    private class CombinedTrustManager(
        private val system: X509TrustManager,
        private val letsEncrypt: X509TrustManager
    ) : X509TrustManager {
        override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) {
            system.checkClientTrusted(chain, authType)
        }

        /**
         * The pinned store is tried only after the system throws CertificateException. If both
         * fail, the system's exception is rethrown, and other exception types propagate with no
         * fallback.
         */
        override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
            try {
                system.checkServerTrusted(chain, authType)
            } catch (systemFailure: CertificateException) {
                try {
                    letsEncrypt.checkServerTrusted(chain, authType)
                } catch (_: CertificateException) {
                    throw systemFailure
                }
            }
        }

        /**
         * Keys the issuers by subject name and keeps the first one seen, so a system issuer wins
         * over a bundled root with the same subject.
         */
        override fun getAcceptedIssuers(): Array<X509Certificate> {
            val unique = LinkedHashMap<String, X509Certificate>()
            for (certificate in system.acceptedIssuers + letsEncrypt.acceptedIssuers) {
                unique.getOrPut(certificate.subjectX500Principal.name) { certificate }
            }
            return unique.values.toTypedArray()
        }
    }
}
