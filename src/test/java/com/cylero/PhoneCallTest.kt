/*
 * Tests PhoneCall. It follows the shadow TelephonyManager's call state and emits
 * PhoneCallStateChanged with a lowercase state name, only while started and only with
 * READ_PHONE_STATE granted. Otherwise start resolves false.
 */
package com.cylero

import android.Manifest
import android.content.Context
import android.telephony.TelephonyManager
import com.cylero.AppHarness.call
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhoneCallTest {
  private val js = AppHarness.js()
  private val phoneCall: PhoneCallModule = AppHarness.module(js, "PhoneCall")
  private val phone = shadowOf(AppHarness.app().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)

  private fun states() = js.events("PhoneCallStateChanged").map { (it as ReadableMap).getString("state") }

  @Test
  fun reportsEachChangeOfTheCallStateUntilStopped() {
    shadowOf(AppHarness.app()).grantPermissions(Manifest.permission.READ_PHONE_STATE)
    assertEquals(true, call { phoneCall.start(it) }.value)

    // RINGING is set twice in a row. Only changes are reported, so four settings must give three
    // events.
    for (state in listOf(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_RINGING,
        TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.CALL_STATE_IDLE)) {
      phone.setCallState(state)
    }
    js.await("PhoneCallStateChanged", 3)
    assertEquals(true, call { phoneCall.stop(it) }.value)
    // A change after stop, given 200 ms, must add no event.
    phone.setCallState(TelephonyManager.CALL_STATE_RINGING)
    Thread.sleep(200)

    assertEquals(listOf("ringing", "offhook", "idle"), states())
  }

  @Test
  fun withoutPermissionItResolvesFalseAndListensToNothing() {
    // Without the permission, start resolves false rather than rejecting.
    assertEquals(false, call { phoneCall.start(it) }.value)
    phone.setCallState(TelephonyManager.CALL_STATE_RINGING)
    Thread.sleep(200)
    assertEquals(emptyList<String>(), states())
  }
}
