/*
 * Tests the OpenWakeWord module, reached through the app's own package registration, with recorded
 * 16 kHz clips fed in by Microphone. listen() grants the microphone permission, initialises the
 * hey_jarvis model and starts it. hear() blocks until the clip and a trailing second have been
 * read. Detections are read back from the recorded WakeWordDetected events. Other tests fake a
 * second app taking the microphone through the shadow AudioManager, and check pausing, wake-lock
 * release and rejection codes.
 */
package com.cylero

import android.Manifest
import android.content.Context
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Looper
import android.util.Base64
import com.cylero.AppHarness.call
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class OpenWakeWordTest {
  private val js = AppHarness.js()
  private val wakeWord: OpenWakeWordModule = AppHarness.module(js, "OpenWakeWord")
  /**
   * Clips are read from the test classpath. A missing resource fails at once through the !! in
   * clip().
   */
  private val heyJarvis = clip("hey_jarvis.raw")

  private fun clip(name: String) = javaClass.getResourceAsStream("/$name")!!.use { it.readBytes() }

  private fun listen() {
    shadowOf(AppHarness.app()).grantPermissions(Manifest.permission.RECORD_AUDIO)
    assertEquals(true, call { wakeWord.init("hey_jarvis", 0.5, 2, 1500, it) }.value)
    assertEquals(true, call { wakeWord.start(it) }.value)
  }

  /** Waits while the microphone plays [audio] and then one more second of silence. */
  private fun hear(mic: Microphone, audio: ByteArray) {
    // 32_000 bytes is that extra second. pos counts bytes already read, so the wait follows what
    // the recorder consumed rather than a fixed time.
    while (mic.pos < audio.size + 32_000) Thread.sleep(50)
  }

  private fun detections() = js.events("WakeWordDetected").map { it as ReadableMap }

  private val audio = shadowOf(AppHarness.app().getSystemService(Context.AUDIO_SERVICE) as AudioManager)

  /**
   * Reports one active MIC recording by another package. The true flag makes the shadow notify the
   * registered recording callbacks, which is what the module reacts to.
   */
  private fun anotherClientRecords() = audio.setActiveRecordingConfigurations(
    listOf(audio.createActiveRecordingConfiguration(4711, MediaRecorder.AudioSource.MIC, "other.app")), true)

  @Test
  fun heyJarvisFromTheMicrophoneIsDetectedOnceWithTheAudioBeforeIt() {
    val mic = Microphone.plugIn(heyJarvis)
    listen()
    hear(mic, heyJarvis)
    assertEquals(true, call { wakeWord.stop(it) }.value)

    val detected = detections().single()
    assertEquals("hey_jarvis", detected.getString("model"))
    val before = Base64.decode(detected.getString("preTriggerPcm"), Base64.DEFAULT)
    // 48_000 bytes is 1.5 s at 32 bytes a millisecond.
    assertEquals(48_000, before.size)
    // heard is what the microphone gave: the clip, then two seconds of zeros. 2560 bytes is one
    // 1280-sample read, so the candidate ends are 2560, 5120, and so on.
    val heard = heyJarvis + ByteArray(64_000)
    // The ring is filled in 1280-sample reads, so what it holds ends where one of them ended.
    assertTrue((2560..heard.size step 2560).any { end ->
      end >= before.size && heard.copyOfRange(end - before.size, end).contentEquals(before)
    })
    // After stop has resolved, the recorder must read nothing more. 300 ms would cover several 80
    // ms reads.
    val stoppedAt = mic.pos
    Thread.sleep(300)
    assertEquals(stoppedAt, mic.pos)
  }

  @Test
  fun otherWordsAndSilenceAreNotDetected() {
    val otherWords = clip("other_words.raw")
    val mic = Microphone.plugIn(otherWords)
    listen()
    hear(mic, otherWords)
    // Detections are read only after dispose has answered.
    call { wakeWord.dispose(it) }
    assertEquals(emptyList<ReadableMap>(), detections())
  }

  @Test
  fun anotherClientsRecordingPausesListeningUntilTheMicrophoneIsFree() {
    // An empty clip, so the first recorder hears only silence. It stays listed in quiet.recorders.
    val quiet = Microphone.plugIn(ByteArray(0))
    listen()
    anotherClientRecords()
    // The recorder must be released as soon as another client records. A released AudioRecord
    // reports STATE_UNINITIALIZED.
    assertEquals(AudioRecord.STATE_UNINITIALIZED, quiet.recorders.single().state)

    // A new source is plugged in before the microphone is freed, so the recorder opened on resume
    // hears the clip.
    val mic = Microphone.plugIn(heyJarvis)
    audio.setActiveRecordingConfigurations(emptyList(), true)
    // The paused main looper runs delayed work only when idled. After 299 ms no recorder has been
    // opened yet.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(299))
    assertTrue(mic.recorders.isEmpty())
    // The 300th millisecond lets the resume run and open a recorder on the new source.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
    hear(mic, heyJarvis)
    call { wakeWord.dispose(it) }
    assertEquals(1, detections().size)
  }

  @Test
  fun aStartDuringAPauseReleasesTheWakeLockThatThePauseKept() {
    Microphone.plugIn(ByteArray(0))
    listen()
    // At this point the latest wake lock is the one start acquired.
    val pausedLock = ShadowPowerManager.getLatestWakeLock()
    anotherClientRecords()
    // Pausing for the other client keeps the lock held.
    assertTrue(pausedLock.isHeld)
    // A start during the pause must still resolve true. After dispose, neither the paused lock nor
    // any newer one may be held.
    assertEquals(true, call { wakeWord.start(it) }.value)
    call { wakeWord.dispose(it) }
    assertFalse(pausedLock.isHeld)
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
  }

  @Test
  fun errorsAreRejectedWithTheirCodes() {
    // The order matters. A failed init leaves nothing initialised. A good init without permission
    // rejects start. dispose drops the model, so start is NOT_INITIALIZED even once the permission
    // is granted.
    assertEquals("INIT_FAILED", call { wakeWord.init("no_such_model", 0.5, 2, 1500, it) }.code)
    assertEquals("NOT_INITIALIZED", call { wakeWord.start(it) }.code)
    assertEquals(true, call { wakeWord.init("hey_jarvis", 0.5, 2, 1500, it) }.value)
    assertEquals("NO_MIC_PERMISSION", call { wakeWord.start(it) }.code)
    call { wakeWord.dispose(it) }
    shadowOf(AppHarness.app()).grantPermissions(Manifest.permission.RECORD_AUDIO)
    assertEquals("NOT_INITIALIZED", call { wakeWord.start(it) }.code)
  }
}
