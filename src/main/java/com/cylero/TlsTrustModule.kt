/*
 * Exposes the expiry switch and the last recorded server check to JavaScript under the name
 * TlsTrust; both methods resolve their promise and never reject it.
 */
package com.cylero

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * RN-Bruecke: die Toleranz fuer abgelaufene Zertifikate ein- oder
 * ausschalten und den letzten Status abfragen.
 */
class TlsTrustModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "TlsTrust"

  @ReactMethod
  fun setAllowExpired(value: Boolean, promise: Promise) {
    TlsTrust.saveAllowExpired(value)
    // Resolves with the requested value; the setting is persisted only once install has stored a
    // context.
    promise.resolve(value)
  }

  @ReactMethod
  fun getStatus(promise: Promise) {
    val map = Arguments.createMap().apply {
      putString("status", TlsTrust.lastStatus)
      putString("detail", TlsTrust.lastDetail)
      // Passed as a double because the bridge map has no long type; 0 means no leaf was recorded.
      putDouble("notAfter", TlsTrust.lastNotAfter.toDouble())
      putString("subject", TlsTrust.lastSubject)
      putBoolean("allowExpired", TlsTrust.allowExpired)
    }
    promise.resolve(map)
  }
}
