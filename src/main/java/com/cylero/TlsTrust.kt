/*
 * Installs one trust manager into the OkHttp clients built by React Native's networking and
 * WebSocket modules, so server chains are first checked by the platform's default X509 trust
 * manager. If that check throws and a certificate in the chain has expired, the chain is still
 * accepted when the stored switch is on and the chain validates against the system CA anchors one
 * minute before its earliest expiry. Each server check writes its outcome into the volatile last*
 * fields, which the bridge module reads. install must run first, because saveAllowExpired needs
 * the context it stores.
 */
package com.cylero

import android.content.Context
import android.util.Log
import com.facebook.react.modules.network.NetworkingModule
import com.facebook.react.modules.websocket.WebSocketModule
import java.net.Socket
import java.security.KeyStore
import java.security.cert.CertPathValidator
import java.security.cert.CertificateException
import java.security.cert.CertificateExpiredException
import java.security.cert.CertificateFactory
import java.security.cert.PKIXParameters
import java.security.cert.TrustAnchor
import java.security.cert.X509Certificate
import java.util.Date
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509ExtendedTrustManager
import javax.net.ssl.X509TrustManager

/**
 * Zertifikats-Pruefung mit einer einzigen Ausnahme: ABGELAUFENE Zertifikate.
 * Diese werden NUR akzeptiert, wenn die Ausnahme eingeschaltet ist und die
 * Kette vor dem Ablauf gegen die System-CAs gueltig war. Der TrustManager
 * wird ueber NetworkingModule/WebSocketModule.setCustomClientBuilder
 * eingehaengt.
 */
object TlsTrust {
  private const val PREFS = "aria_tls"
  private const val KEY_ALLOW_EXPIRED = "allow_expired"

  /**
   * Read on handshake threads and written from the bridge, hence volatile; it changes only through
   * install or saveAllowExpired.
   */
  @Volatile
  var allowExpired = false
    private set

  // Status der letzten geprueften Verbindung.
  @Volatile
  var lastStatus = "unknown"
  @Volatile
  var lastDetail = ""
  /**
   * Expiry of the leaf certificate in epoch milliseconds, or 0 when no leaf was seen.
   */
  @Volatile
  var lastNotAfter = 0L
  @Volatile
  var lastSubject = ""

  /**
   * Null until install runs; while it is null, saveAllowExpired changes only the in-memory switch
   * and persists nothing.
   */
  private var appContext: Context? = null

  fun install(context: Context) {
    // Keeps the application context, so this object holds no activity.
    appContext = context.applicationContext
    // The switch is reloaded from preferences on every install and defaults to off.
    allowExpired = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .getBoolean(KEY_ALLOW_EXPIRED, false)
    try {
      val defaultTm = defaultTrustManager()
      val tm = ExpiryTolerantTrustManager(defaultTm)
      val ctx = SSLContext.getInstance("TLS")
      ctx.init(null, arrayOf<TrustManager>(tm), null)
      // The same factory and trust manager instance are passed to every client builder, so the
      // sockets and the verification use matching objects.
      val factory = ctx.socketFactory
      WebSocketModule.setCustomClientBuilder { builder ->
        builder.sslSocketFactory(factory, tm)
      }
      NetworkingModule.setCustomClientBuilder { builder ->
        builder.sslSocketFactory(factory, tm)
      }
    } catch (err: Exception) {
      // Any failure only logs; builders registered before the failure stay in place.
      Log.w("TlsTrust", "Eigene Zertifikatspruefung nicht aktiv: ${err.message}")
    }
  }

  /** Schalter setzen und dauerhaft speichern. */
  fun saveAllowExpired(value: Boolean) {
    allowExpired = value
    appContext?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      ?.edit()?.putBoolean(KEY_ALLOW_EXPIRED, value)?.apply()
  }

  private fun defaultTrustManager(): X509TrustManager {
    val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
    factory.init(null as KeyStore?)
    // first() throws if no X509 manager is returned, and install catches that.
    return factory.trustManagers.filterIsInstance<X509TrustManager>().first()
  }

  /**
   * The leaf is the first element; with a null or empty chain the expiry falls back to 0 and the
   * subject to an empty string.
   */
  private fun remember(status: String, chain: Array<out X509Certificate>?, detail: String = "") {
    lastStatus = status
    lastDetail = detail
    val leaf = chain?.firstOrNull()
    lastNotAfter = leaf?.notAfter?.time ?: 0L
    lastSubject = leaf?.subjectX500Principal?.name ?: ""
  }

  /**
   * True when at least one certificate fails checkValidity because its notAfter has passed;
   * not-yet-valid certificates and other errors count as not expired.
   */
  private fun isExpired(chain: Array<out X509Certificate>): Boolean =
    chain.any {
      try {
        it.checkValidity()
        false
      } catch (e: CertificateExpiredException) {
        true
      } catch (e: Exception) {
        false
      }
    }

  /**
   * Prueft die Kette gegen die Android-System-CAs zu einem Zeitpunkt eine
   * Minute vor dem fruehesten Ablaufdatum in der Kette. Selbstsignierte
   * Glieder nach dem ersten werden ausgelassen, Widerruf wird nicht geprueft.
   * Vom Nutzer installierte CAs ("user:"-Aliase) zaehlen nicht, wie beim
   * Standard-TrustManager.
   */
  private fun chainValidBeforeExpiry(chain: Array<out X509Certificate>) {
    val androidCa = KeyStore.getInstance("AndroidCAStore").apply { load(null) }
    // Only aliases with the system: prefix become anchors, so user-added CAs are left out.
    val systemCas = androidCa.aliases().toList().filter { it.startsWith("system:") }
      .map { TrustAnchor(androidCa.getCertificate(it) as X509Certificate, null) }.toSet()
    val allowed = PKIXParameters(systemCas).apply {
      isRevocationEnabled = false
      // Example: a leaf expiring at T and an intermediate expiring at T plus one year give a
      // validation date of T minus 60000 ms, which is before every notAfter in the chain.
      date = Date(chain.minOf { it.notAfter.time } - 60_000L)
    }
    if (chain.isEmpty()) throw CertificateException("Leere Zertifikatskette")
    // Keeps the leaf, drops later self-signed certificates whose subject equals their issuer (such
    // as a sent root), and keeps the original order.
    val path = CertificateFactory.getInstance("X.509").generateCertPath(
      listOf(chain.first()) + chain.drop(1).filterNot { it.subjectX500Principal == it.issuerX500Principal },
    )
    CertPathValidator.getInstance("PKIX").validate(path, allowed)
  }

  /**
   * Trust-Manager, der an den System-Manager delegiert und abgelaufene Ketten
   * nur bei eingeschalteter Ausnahme und vor dem Ablauf gueltiger Kette annimmt.
   */
  private class ExpiryTolerantTrustManager(private val inner: X509TrustManager) : X509ExtendedTrustManager() {
    /**
     * Null when the platform manager is not extended; the socket and engine overloads then fall
     * back to the two-argument check.
     */
    private val ext = inner as? X509ExtendedTrustManager

    /**
     * Chains that fail without an expired certificate are rejected before the switch is consulted.
     * When the pre-expiry validation fails, the original platform exception is rethrown, so the
     * handshake sees that error.
     */
    private fun check(chain: Array<out X509Certificate>, run: () -> Unit) {
      try {
        run()
        remember("ok", chain)
      } catch (err: CertificateException) {
        if (!isExpired(chain)) {
          remember("invalid", chain, err.message ?: "")
          throw err // kaputte/fremde Kette: trotzdem ablehnen
        }
        if (!allowExpired) {
          remember("expired", chain, err.message ?: "")
          throw err
        }
        try {
          // Bereits abgelaufen: trotzdem gegen die System-CAs pruefen.
          chainValidBeforeExpiry(chain)
        } catch (invalid: Exception) {
          remember("invalid", chain, invalid.message ?: "")
          throw err
        }
        remember("expired_accepted", chain)
      }
    }

    override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) =
      check(chain) { inner.checkServerTrusted(chain, authType) }

    override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String, socket: Socket?) =
      check(chain) { ext?.checkServerTrusted(chain, authType, socket) ?: inner.checkServerTrusted(chain, authType) }

    override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String, engine: SSLEngine?) =
      check(chain) { ext?.checkServerTrusted(chain, authType, engine) ?: inner.checkServerTrusted(chain, authType) }

    /**
     * Client checks skip the expiry tolerance and record no status.
     */
    override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) =
      inner.checkClientTrusted(chain, authType)

    override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String, socket: Socket?) =
      ext?.checkClientTrusted(chain, authType, socket) ?: inner.checkClientTrusted(chain, authType)

    override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String, engine: SSLEngine?) =
      ext?.checkClientTrusted(chain, authType, engine) ?: inner.checkClientTrusted(chain, authType)

    override fun getAcceptedIssuers(): Array<X509Certificate> = inner.acceptedIssuers
  }
}
