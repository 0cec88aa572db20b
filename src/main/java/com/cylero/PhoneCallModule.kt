/*
 * Reports phone call state changes to JavaScript as PhoneCallStateChanged events carrying
 * "ringing", "offhook" or "idle". start() checks READ_PHONE_STATE and gets the TelephonyManager.
 * It then registers a TelephonyCallback on API 31 and later, or a PhoneStateListener below that,
 * and both forward to handleStateChange. That method drops repeats of the last seen state before
 * emitting. stop() unregisters whichever listener start() registered and resets the remembered
 * state to idle.
 */
package com.cylero

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.PhoneStateListener
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import android.util.Log

import androidx.core.content.ContextCompat

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

import java.util.concurrent.Executors

/**
 * PhoneCallModule — detektiert Telefonate und emittiert
 * `PhoneCallStateChanged` ins JS.
 *
 * STATES:
 *  - "ringing"  → eingehender Anruf klingelt
 *  - "offhook"  → Anruf laeuft (abgehoben oder ausgehender)
 *  - "idle"     → Anruf beendet
 *
 * REQUIRES:
 *  - Permission `READ_PHONE_STATE`
 *  - Android API 31+ nutzt TelephonyCallback (PhoneStateListener ist deprecated)
 *
 * Wenn die Permission fehlt, wird start() mit false resolved und kein
 * Listener registriert.
 */
class PhoneCallModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  companion object {
    private const val TAG = "PhoneCall"
  }

  private var telephonyManager: TelephonyManager? = null
  private var legacyListener: PhoneStateListener? = null
  /**
   * Held as Any and cast back to TelephonyCallback in stop(); it is set only on API 31 and later.
   */
  private var modernCallback: Any? = null
  /**
   * A single thread delivers TelephonyCallback events in order. It is not shut down in stop(), so
   * later sessions reuse it.
   */
  private val callbackExecutor = Executors.newSingleThreadExecutor()
  /**
   * Starts as idle, so an initial idle report emits nothing.
   */
  private var lastState: Int = TelephonyManager.CALL_STATE_IDLE

  override fun getName(): String = "PhoneCall"

  @ReactMethod
  fun addListener(eventName: String) {}

  @ReactMethod
  fun removeListeners(count: Int) {}

  @ReactMethod
  fun start(promise: Promise) {
    try {
      // A second start() keeps the listener already registered, so stop() can remove it.
      if (modernCallback != null || legacyListener != null) {
        promise.resolve(true)
        return
      }
      if (ContextCompat.checkSelfPermission(
          reactApplicationContext, Manifest.permission.READ_PHONE_STATE
        ) != PackageManager.PERMISSION_GRANTED
      ) {
        Log.w(TAG, "READ_PHONE_STATE Permission fehlt — Anruf-Erkennung inaktiv")
        // Resolves false rather than rejecting. No listener is registered, and a later start()
        // checks the permission again.
        promise.resolve(false)
        return
      }

      val tm = reactApplicationContext.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
      if (tm == null) {
        Log.w(TAG, "TelephonyManager nicht verfuegbar")
        promise.resolve(false)
        return
      }
      telephonyManager = tm

      // The branch depends on the runtime SDK version, so stop() takes the same branch to find the
      // listener. On API 31 and later, callbacks run on callbackExecutor.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val cb = object : TelephonyCallback(), TelephonyCallback.CallStateListener {
          override fun onCallStateChanged(state: Int) = handleStateChange(state)
        }
        tm.registerTelephonyCallback(callbackExecutor, cb)
        modernCallback = cb
      } else {
        // The phone number parameter is ignored; only the state is forwarded.
        @Suppress("DEPRECATION")
        val l = object : PhoneStateListener() {
          @Deprecated("API 31+")
          override fun onCallStateChanged(state: Int, phoneNumber: String?) {
            handleStateChange(state)
          }
        }
        @Suppress("DEPRECATION")
        tm.listen(l, PhoneStateListener.LISTEN_CALL_STATE)
        legacyListener = l
      }

      Log.i(TAG, "PhoneCall-Listener aktiv")
      promise.resolve(true)
    } catch (e: Exception) {
      Log.e(TAG, "start fehlgeschlagen", e)
      promise.reject("START_FAILED", e.message ?: "Unbekannter Fehler", e)
    }
  }

  @ReactMethod
  fun stop(promise: Promise) {
    try {
      val tm = telephonyManager
      if (tm != null) {
        // Matches the branch start() took, so only the listener that was registered is removed.
        // With no TelephonyManager, because start() never ran or stopped early, stop() just resets
        // and resolves true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          (modernCallback as? TelephonyCallback)?.let { tm.unregisterTelephonyCallback(it) }
          modernCallback = null
        } else {
          @Suppress("DEPRECATION")
          legacyListener?.let { tm.listen(it, PhoneStateListener.LISTEN_NONE) }
          legacyListener = null
        }
      }
      telephonyManager = null
      // Because of this reset, a call already in progress is emitted again as ringing or offhook
      // once the next start() receives that state.
      lastState = TelephonyManager.CALL_STATE_IDLE
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("STOP_FAILED", e.message ?: "")
    }
  }

  private fun handleStateChange(state: Int) {
    // Example: idle, ringing, ringing emits a single "ringing". An unrecognized state is still
    // stored before the when returns, so the next known state counts as a change and is emitted.
    if (state == lastState) return
    lastState = state
    val name = when (state) {
      TelephonyManager.CALL_STATE_RINGING -> "ringing"
      TelephonyManager.CALL_STATE_OFFHOOK -> "offhook"
      TelephonyManager.CALL_STATE_IDLE -> "idle"
      else -> return
    }
    Log.i(TAG, "Telefon-State: $name")
    val payload: WritableMap = Arguments.createMap().apply {
      putString("state", name)
    }
    // Emit failures are logged and dropped. lastState is already updated, so that change is not
    // sent again.
    try {
      reactApplicationContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit("PhoneCallStateChanged", payload)
    } catch (e: Exception) {
      Log.w(TAG, "Event-emit fehlgeschlagen: ${e.message}")
    }
  }
}
