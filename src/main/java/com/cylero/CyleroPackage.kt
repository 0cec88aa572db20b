/*
 * Registers the app's five native modules with React Native, each built on the given application
 * context, and supplies no native views.
 */
package com.cylero

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Die nativen Module der App fuer React Native.
 */
class CyleroPackage : ReactPackage {
  /**
   * Every call builds new instances. StartTest checks the names in this order.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(
      OpenWakeWordModule(reactContext),
      PcmStreamPlayerModule(reactContext),
      PcmStreamRecorderModule(reactContext),
      PhoneCallModule(reactContext),
      TlsTrustModule(reactContext),
    )

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}
