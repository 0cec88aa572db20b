/*
 * Tests PcmStreamRecorder with the microphone permission granted and a Microphone playing a known
 * pattern. start must emit PcmStreamChunk events numbered from 0, each with 6400 bytes of base64
 * PCM and a timestamp, until stop. A second start restarts the numbering. Without the permission,
 * start is rejected and nothing records.
 */
package com.cylero

import android.Manifest
import android.util.Base64
import com.cylero.AppHarness.call
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PcmStreamRecorderTest {
  private val js = AppHarness.js()
  private val recorder: PcmStreamRecorderModule = AppHarness.module(js, "PcmStreamRecorder")

  @Test
  fun streamsTheMicrophoneInNumberedChunksUntilStopped() {
    shadowOf(AppHarness.app()).grantPermissions(Manifest.permission.RECORD_AUDIO)
    // Three chunks of 6400 bytes, which is 200 ms each at 32 bytes a millisecond. The it / 256
    // term shifts each 256-byte block, so chunks in the wrong order can't compare equal.
    val spoken = ByteArray(3 * 6400) { (it * 7 + it / 256).toByte() }
    Microphone.plugIn(spoken)
    val before = System.currentTimeMillis()

    assertEquals(true, call { recorder.start(it) }.value)
    assertEquals(true, call { recorder.isRecording(it) }.value)
    val chunks = js.await("PcmStreamChunk", 3).take(3).map { it as ReadableMap }
    assertEquals(true, call { recorder.stop(it) }.value)
    assertEquals(false, call { recorder.isRecording(it) }.value)

    assertEquals(listOf(0.0, 1.0, 2.0), chunks.map { it.getDouble("seq") })
    val pcm = chunks.map { Base64.decode(it.getString("pcm"), Base64.DEFAULT) }
    assertEquals(listOf(6400, 6400, 6400), pcm.map { it.size })
    assertArrayEquals(spoken, pcm.reduce(ByteArray::plus))
    // ts must fall between the wall-clock times around the recording, so it is read as epoch
    // milliseconds.
    chunks.forEach { assertTrue(it.getDouble("ts").toLong() in before..System.currentTimeMillis()) }
    val sent = js.events("PcmStreamChunk").size
    // Given 400 ms after stop, no further chunk may arrive.
    Thread.sleep(400)
    assertEquals(sent, js.events("PcmStreamChunk").size)

    call { recorder.start(it) }
    // Takes the first event after the old ones, whose seq must be 0 again.
    val again = js.await("PcmStreamChunk", sent + 1)[sent] as ReadableMap
    call { recorder.stop(it) }
    assertEquals(0.0, again.getDouble("seq"), 0.0)
  }

  @Test
  fun startWithoutMicrophonePermissionIsRejected() {
    assertEquals("NO_MIC_PERMISSION", call { recorder.start(it) }.code)
    assertEquals(false, call { recorder.isRecording(it) }.value)
  }
}
