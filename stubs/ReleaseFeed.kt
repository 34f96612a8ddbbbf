// Stand-in for the release feed ApkUpdates reads: an HTTPS server at BuildConfig.RELEASE_URL with a
// certificate made at start (okhttp-tls) that this JVM is told to trust. It serves only what a test or a
// person puts there; anything else is 404, which the app reads as "no update".
package com.ixviria.messenger

import java.io.File
import java.security.KeyStore
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

class ReleaseFeed : Dispatcher() {
    /** Files by name under RELEASE_URL, e.g. "messenger-android.json". */
    val files = java.util.concurrent.ConcurrentHashMap<String, ByteArray>()
    private val root = BuildConfig.RELEASE_URL.toHttpUrl().encodedPath

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath.orEmpty()
        val bytes = if (path.startsWith(root)) files[path.removePrefix(root)] else null
        return bytes?.let { MockResponse().setBody(okio.Buffer().write(it)) } ?: MockResponse().setResponseCode(404)
    }

    companion object {
        // One certificate per JVM, kept as PEM in system properties: every Robolectric sandbox loads this
        // class anew, but the app's HTTP clients must keep trusting the same authority.
        private fun held(name: String, make: () -> HeldCertificate): HeldCertificate =
            System.getProperty(name)?.let(HeldCertificate::decode) ?: make().also {
                System.setProperty(name, it.certificatePem() + it.privateKeyPkcs8Pem())
            }

        fun start(feed: ReleaseFeed = ReleaseFeed()): Pair<MockWebServer, ReleaseFeed> {
            val authority = held("vova.stub.ca") { HeldCertificate.Builder().certificateAuthority(0).commonName("Vova stand-in CA").build() }
            val certificate = held("vova.stub.cert") {
                HeldCertificate.Builder().commonName("127.0.0.1").addSubjectAlternativeName("127.0.0.1").addSubjectAlternativeName("localhost").signedBy(authority).build()
            }
            // The JDK reads these properties whenever a client is built without its own trust manager.
            val store = File(System.getProperty("java.io.tmpdir"), "vova-stand-in-trust.p12")
            KeyStore.getInstance("PKCS12").apply {
                load(null, null)
                setCertificateEntry("stand-in", authority.certificate)
                store.outputStream().use { store(it, "changeit".toCharArray()) }
            }
            System.setProperty("javax.net.ssl.trustStore", store.absolutePath)
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            val server = MockWebServer()
            server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate, authority.certificate).build().sslSocketFactory(), false)
            server.dispatcher = feed
            server.start(BuildConfig.RELEASE_URL.toHttpUrl().port)
            return server to feed
        }
    }
}
