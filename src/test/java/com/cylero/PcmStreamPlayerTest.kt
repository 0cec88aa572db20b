/*
 * Tests PcmStreamPlayer by the exact bytes it writes to AudioTrack. A ShadowAudioTrack listener
 * copies every write, together with its track, into written, and speaker() joins them in order.
 * Each stream is expected to write 300 ms of silence, then the base64 chunks given to writeChunk,
 * then 300 ms of silence, and to emit PcmPlaybackFinished once.
 */
package com.cylero

import android.media.AudioTrack
import android.util.Base64
import com.cylero.AppHarness.call
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioTrack

@RunWith(RobolectricTestRunner::class)
class PcmStreamPlayerTest {
  private val js = AppHarness.js()
  private val player: PcmStreamPlayerModule = AppHarness.module(js, "PcmStreamPlayer")
  /**
   * 24000 samples a second × 2 bytes × 3/10 gives 14_400 bytes, which is 300 ms of 16-bit mono at
   * 24 kHz.
   */
  private val silence300ms = ByteArray(24000 * 2 * 3 / 10)
  /**
   * first holds 1..100 repeating and second holds 101..150 repeating. Neither contains a zero, so
   * they can't be mistaken for silence or for each other.
   */
  private val first = ByteArray(4800) { (it % 100 + 1).toByte() }
  private val second = ByteArray(2400) { (it % 50 + 101).toByte() }
  private val written = mutableListOf<Pair<AudioTrack, ByteArray>>()

  init {
    // Writes arrive on the player's writing thread while the test reads, so the list is locked. A
    // copy is kept so the record doesn't depend on the caller's buffer after the write.
    ShadowAudioTrack.addAudioDataListener { track, data, _ -> synchronized(written) { written += track to data.copyOf() } }
  }

  /** All that was written to the tracks, leaving out [except]. */
  private fun speaker(except: AudioTrack? = null): ByteArray =
    synchronized(written) { written.filter { it.first !== except }.map { it.second }.fold(ByteArray(0), ByteArray::plus) }

  private fun b64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)

  @Test
  fun playsTheChunksBetweenSilencesAndReportsTheEnd() {
    val chunks = listOf(b64(first), b64(second))
    assertEquals(true, call { player.start(24000, 1, 0.0, it) }.value)
    chunks.forEach { chunk -> assertEquals(true, call { player.writeChunk(chunk, it) }.value) }
    assertEquals(true, call { player.end(it) }.value)

    // Counted right after end resolves, without waiting, so the event must already be sent by
    // then.
    assertEquals(1, js.events("PcmPlaybackFinished").size)
    assertArrayEquals(silence300ms + first + second + silence300ms, speaker())
  }

  @Test
  fun stopEndsAtOnceAndANewStartPlaysANewStream() {
    call { player.start(24000, 1, 0.0, it) }
    call { player.writeChunk(b64(first), it) }
    // Waits until the leading silence has been written, so stop lands mid-stream.
    while (speaker().size < silence300ms.size) Thread.sleep(5)
    assertEquals(true, call { player.stop(it) }.value)
    // After stop, the finished event may follow the answer, so this waits up to 2 s for it.
    js.await("PcmPlaybackFinished", 1, 2000)
    assertEquals(1, js.events("PcmPlaybackFinished").size)
    // The first recorded write belongs to the stopped stream's track. Once released, it reports
    // STATE_UNINITIALIZED.
    val stopped = synchronized(written) { written.first().first }
    assertEquals(AudioTrack.STATE_UNINITIALIZED, stopped.state)

    // Cleared so the second stream's bytes are compared on their own.
    synchronized(written) { written.clear() }
    call { player.start(24000, 1, 0.0, it) }
    call { player.writeChunk(b64(second), it) }
    call { player.end(it) }
    assertEquals(2, js.events("PcmPlaybackFinished").size)
    assertArrayEquals(silence300ms + second + silence300ms, speaker())
  }

  @Test
  fun aStartWhileTheLastStreamIsWritingEndsThatStreamFirst() {
    call { player.start(24000, 1, 0.0, it) }
    // old is the first stream's track, taken once its leading silence has been written.
    while (speaker().size < silence300ms.size) Thread.sleep(5)
    val old = synchronized(written) { written.first().first }
    // Like a blocking write on a phone, a write to the old track returns only a while after it is stopped.
    ShadowAudioTrack.addAudioDataListener { track, _, _ ->
      if (track === old) { while (old.state != AudioTrack.STATE_UNINITIALIZED) Thread.sleep(5); Thread.sleep(200) }
    }
    // The write to old is recorded first. The listener above then holds it until old is released,
    // plus 200 ms.
    call { player.writeChunk(b64(first), it) }
    while (speaker().size < silence300ms.size + first.size) Thread.sleep(5)

    // start must end the old stream first, so its PcmPlaybackFinished is counted as soon as start
    // answers.
    call { player.start(24000, 1, 0.0, it) }
    assertEquals(1, js.events("PcmPlaybackFinished").size)
    call { player.writeChunk(b64(second), it) }
    call { player.end(it) }
    assertEquals(2, js.events("PcmPlaybackFinished").size)
    // Writes to old are left out, because old's blocked write returns only after the new stream
    // began.
    assertArrayEquals(silence300ms + second + silence300ms, speaker(except = old))
  }

  @Test
  fun emptyChunkWritesNothingAndMalformedBase64IsRejected() {
    call { player.start(24000, 1, 1.0, it) }
    // An empty string decodes to no bytes. It resolves true and adds nothing.
    assertEquals(true, call { player.writeChunk("", it) }.value)
    // "A" is a single base64 character, too short to decode, and must be rejected as WRITE_FAILED.
    assertEquals("WRITE_FAILED", call { player.writeChunk("A", it) }.code)
    call { player.end(it) }
    // Only the two silences appear, since neither chunk call added bytes.
    assertArrayEquals(silence300ms + silence300ms, speaker())
  }
}
