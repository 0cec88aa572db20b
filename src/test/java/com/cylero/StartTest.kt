/*
 * Checks that the app's host hands React Native exactly one CyleroPackage, and that its modules
 * come out under these five names in this order.
 */
package com.cylero

import com.facebook.react.bridge.NativeModule
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
  @Test
  fun appHandsReactNativeItsFiveModules() {
    val js = AppHarness.js()
    val cylero = AppHarness.packages().filterIsInstance<CyleroPackage>().single()
    val names = cylero.createNativeModules(js).map(NativeModule::getName)
    assertEquals(listOf("OpenWakeWord", "PcmStreamPlayer", "PcmStreamRecorder", "PhoneCall", "TlsTrust"), names)
  }
}
