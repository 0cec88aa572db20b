// Stand-in for the phone's system CA store. On a phone the default TrustManagerFactory and the
// KeyStore type "AndroidCAStore" both serve the system's CAs; under Robolectric the first reads the
// JVM's trust store and the second doesn't exist. serve() makes the given roots the system's CAs for
// both: a trust store file named by javax.net.ssl.trustStore, and a read-only "AndroidCAStore" over it.
// User-installed CAs are only in "AndroidCAStore", under "user:" aliases, as on a phone.
package com.cylero.stubs

import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.Security
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.util.Date
import java.util.Enumeration

object SystemCaStore {
  private const val PASSWORD = "changeit"
  private var userRoots = emptyList<X509Certificate>()

  /** Makes [roots] the system's CAs, which a TrustManagerFactory initialised after this trusts, and [userRoots] the user's. */
  fun serve(vararg roots: X509Certificate, userRoots: List<X509Certificate> = emptyList()) {
    this.userRoots = userRoots
    val file = File.createTempFile("system-cas", ".p12").apply { deleteOnExit() }
    val store = KeyStore.getInstance("PKCS12").apply { load(null, null) }
    // Aliases here are "system:" plus an index. On a phone, the part after the colon is the
    // certificate's file name.
    roots.forEachIndexed { i, root -> store.setCertificateEntry("system:$i", root) }
    file.outputStream().use { store.store(it, PASSWORD.toCharArray()) }
    System.setProperty("javax.net.ssl.trustStore", file.path)
    System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
    System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
    if (Security.getProvider("SystemCaStore") == null) {
      Security.addProvider(object : Provider("SystemCaStore", "1.0", "AndroidCAStore stand-in") {
        init { put("KeyStore.AndroidCAStore", AndroidCaStoreSpi::class.java.name) }
      })
    }
  }

  /** The system's CAs, read-only; load(null) reads them from the trust store that serve() wrote. */
  class AndroidCaStoreSpi : KeyStoreSpi() {
    private var cas: KeyStore = KeyStore.getInstance("PKCS12").apply { load(null, null) }

    override fun engineLoad(stream: InputStream?, password: CharArray?) {
      // If javax.net.ssl.trustStore is unset, the store stays empty, unlike a phone's, which
      // always lists its system CAs.
      val path = System.getProperty("javax.net.ssl.trustStore") ?: return
      cas = KeyStore.getInstance("PKCS12").apply { File(path).inputStream().use { load(it, PASSWORD.toCharArray()) } }
      userRoots.forEachIndexed { i, root -> cas.setCertificateEntry("user:$i", root) }
    }

    override fun engineAliases(): Enumeration<String> = cas.aliases()
    override fun engineContainsAlias(alias: String) = cas.containsAlias(alias)
    override fun engineSize() = cas.size()
    override fun engineIsKeyEntry(alias: String) = false
    override fun engineIsCertificateEntry(alias: String) = cas.isCertificateEntry(alias)
    override fun engineGetCertificate(alias: String): Certificate? = cas.getCertificate(alias)
    override fun engineGetCertificateAlias(cert: Certificate): String? = cas.getCertificateAlias(cert)
    override fun engineGetCreationDate(alias: String): Date? = cas.getCreationDate(alias)
    override fun engineGetKey(alias: String, password: CharArray?): Key? = null
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = readOnly()
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = readOnly()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = readOnly()
    override fun engineDeleteEntry(alias: String) = readOnly()
    override fun engineStore(stream: OutputStream?, password: CharArray?) = readOnly()

    private fun readOnly(): Nothing = throw UnsupportedOperationException("system CA store is read-only")
  }
}
