/*
 * Tests TlsTrust against real HTTPS servers. Each test makes EC certificates with Bouncy Castle
 * and serves them from a JDK HttpsServer on 127.0.0.1. Each test then fetches from that server
 * through React Native's Networking module, the path the app's JavaScript requests take.
 * systemCas() makes one root a system CA and another a user-installed CA through SystemCaStore;
 * the third root is never served. After each connection, getStatus shows how the module classified
 * the last chain.
 */
package com.cylero

import com.cylero.AppHarness.call
import com.cylero.stubs.SystemCaStore
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.network.NetworkingModule
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.math.BigInteger
import java.net.InetSocketAddress
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.util.Date
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

@RunWith(RobolectricTestRunner::class)
class TlsTrustTest {
  private val js = AppHarness.js()
  private val tlsTrust: TlsTrustModule = AppHarness.module(js, "TlsTrust")
  /**
   * Networking comes from the core package on the same recording context, so its completion events
   * land in js.
   */
  private val networking: NetworkingModule = AppHarness.module(js, "Networking")

  /** A certificate with the key it was made for. */
  private class Issued(val keys: KeyPair, val cert: X509Certificate)

  companion object {
    // One day in milliseconds. now is fixed once for the whole class, so all validity windows are
    // relative to it.
    private const val DAY = 86_400_000L
    private val now = System.currentTimeMillis()
    private lateinit var trustedRoot: Issued
    private lateinit var foreignRoot: Issued
    private lateinit var userRoot: Issued

    // Each call makes a new 256-bit EC key pair. The serial comes from System.nanoTime, so
    // successive certificates differ.
    private fun issue(name: String, from: Long, until: Long, issuer: Issued? = null): Issued {
      val keys = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
      val subject = X500Name("CN=$name")
      // The issuer name is copied from the issuer certificate's subject, which is what links a
      // leaf to its root. Without an issuer, subject and issuer are the same.
      val builder = JcaX509v3CertificateBuilder(
        issuer?.let { X500Name(it.cert.subjectX500Principal.name) } ?: subject,
        BigInteger.valueOf(System.nanoTime()), Date(from), Date(until), subject, keys.public)
      if (issuer == null) builder.addExtension(Extension.basicConstraints, true, BasicConstraints(true))
      else builder.addExtension(Extension.subjectAlternativeName, false,
        GeneralNames(arrayOf(GeneralName(GeneralName.iPAddress, "127.0.0.1"), GeneralName(GeneralName.dNSName, "localhost"))))
      // A leaf is signed with its issuer's private key, a root with its own.
      val signer = JcaContentSignerBuilder("SHA256withECDSA").build((issuer?.keys ?: keys).private)
      return Issued(keys, JcaX509CertificateConverter().getCertificate(builder.build(signer)))
    }

    // Runs once, before the application for any test is created. Anything built from the default
    // trust store after this sees these roots.
    @BeforeClass @JvmStatic
    fun systemCas() {
      // All three roots are valid from 30 days back to a year ahead, so only a leaf's dates decide
      // expiry.
      trustedRoot = issue("Test Root", now - 30 * DAY, now + 365 * DAY)
      foreignRoot = issue("Foreign Root", now - 30 * DAY, now + 365 * DAY)
      userRoot = issue("User Root", now - 30 * DAY, now + 365 * DAY)
      SystemCaStore.serve(trustedRoot.cert, userRoots = listOf(userRoot.cert))
    }
  }

  /**
   * Each test's ids count up from 1. connect waits for the id-th completion event, and that event
   * is this request's because every earlier one was already awaited.
   */
  private var requestId = 0

  /** GETs https://127.0.0.1 from a server showing [leaf], through React Native's Networking module; the error, or null. */
  private fun connect(leaf: Issued, issuer: Issued): String? {
    val store = KeyStore.getInstance("PKCS12").apply { load(null, null) }
    // The server presents the leaf followed by its issuer. The key entry and the store share the
    // password "server".
    store.setKeyEntry("server", leaf.keys.private, "server".toCharArray(), arrayOf(leaf.cert, issuer.cert))
    val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, "server".toCharArray()) }.keyManagers
    // Port 0 lets the system pick a free port, read back later from server.address.
    val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    // The server needs only its key. Null trust managers and random take the JSSE defaults, and no
    // client certificate is asked for.
    server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) })
    // 2 is the length of "ok".
    server.createContext("/") { exchange -> exchange.sendResponseHeaders(200, 2); exchange.responseBody.use { it.write("ok".toByteArray()) } }
    server.start()
    try {
      val id = ++requestId
      // The arguments follow NetworkingModule.sendRequest: method, URL, request id, empty headers,
      // no body, text response, no incremental updates, a 10 s timeout, no credentials.
      networking.sendRequest("GET", "https://127.0.0.1:${server.address.port}/", id.toDouble(), JavaOnlyArray(), null, "text", false, 10_000.0, false)
      // Each completion event is an array led by the request id and then the error message, which
      // is null on success.
      val done = js.await("didCompleteNetworkResponse", id).map { it as ReadableArray }.last()
      assertEquals(id, done.getInt(0))
      return done.getString(1)
    } finally {
      // The server is stopped even when an assertion fails. 0 means no wait for open exchanges.
      server.stop(0)
    }
  }

  /**
   * getStatus resolves a map about the last chain the module checked.
   */
  private fun status(): ReadableMap = call { tlsTrust.getStatus(it) }.value as ReadableMap

  @Test
  fun reactNativeConnectionsAcceptAValidChainAndAnExpiredOneOnlyWhenAllowed() {
    // A leaf valid from yesterday for 30 days under the served root must connect with no error.
    val valid = issue("localhost", now - DAY, now + 30 * DAY, trustedRoot)
    assertNull(connect(valid, trustedRoot))
    assertEquals("ok", status().getString("status"))

    // A leaf that expired yesterday fails the connection and is reported as expired.
    val expired = issue("localhost", now - 30 * DAY, now - DAY, trustedRoot)
    assertNotNull(connect(expired, trustedRoot))
    assertEquals("expired", status().getString("status"))

    // Once expired chains are allowed, the same chain connects, and the status records its end
    // date, subject and the flag.
    assertEquals(true, call { tlsTrust.setAllowExpired(true, it) }.value)
    assertNull(connect(expired, trustedRoot))
    val accepted = status()
    assertEquals("expired_accepted", accepted.getString("status"))
    // notAfter is compared as epoch milliseconds: Date.time as a double, matched exactly.
    assertEquals(expired.cert.notAfter.time.toDouble(), accepted.getDouble("notAfter"), 0.0)
    assertEquals("CN=localhost", accepted.getString("subject"))
    assertEquals(true, accepted.getBoolean("allowExpired"))
  }

  @Test
  fun theSettingIsSavedAndReadAgainAtTheNextStart() {
    call { tlsTrust.setAllowExpired(true, it) }
    // Calling onCreate again reruns TlsTrust.install, which must read the saved setting as a new
    // launch would.
    AppHarness.app().onCreate()
    assertEquals(true, status().getBoolean("allowExpired"))
    // Clearing the aria_tls preferences makes the next start read false.
    AppHarness.app().getSharedPreferences("aria_tls", 0).edit().clear().commit()
    AppHarness.app().onCreate()
    assertEquals(false, status().getBoolean("allowExpired"))
  }

  @Test
  fun otherBadChainsAreRefusedEvenWhenExpiredOnesAreAllowed() {
    call { tlsTrust.setAllowExpired(true, it) }
    // A valid leaf under the never-served root is refused as invalid, even with expiry allowed.
    assertNotNull(connect(issue("localhost", now - DAY, now + 30 * DAY, foreignRoot), foreignRoot))
    assertEquals("invalid", status().getString("status"))
    // An expired leaf under the unknown root is still invalid rather than expired, and comes with
    // a detail text.
    assertNotNull(connect(issue("localhost", now - 30 * DAY, now - DAY, foreignRoot), foreignRoot))
    val refused = status()
    assertEquals("invalid", refused.getString("status"))
    assertNotNull(refused.getString("detail"))
    // An expired leaf under a root held only among AndroidCAStore's user entries is refused and
    // reported invalid as well.
    assertNotNull(connect(issue("localhost", now - 30 * DAY, now - DAY, userRoot), userRoot))
    assertEquals("invalid", status().getString("status"))
  }
}
