/*
 * Acts as the source for Robolectric's AudioRecord: it plays a fixed PCM buffer and then zeros, at
 * the speed a recorder would consume it. plugIn makes it the source for every recorder opened
 * afterwards and collects those recorders. Tests poll pos to learn how much audio has been read.
 */
package com.cylero

import android.media.AudioRecord
import org.robolectric.shadows.ShadowAudioRecord
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Feeds Robolectric's AudioRecord like a live microphone: the given 16 kHz mono s16le audio at
 * real-time pace (32 bytes a millisecond), then silence.
 */
class Microphone private constructor(private val pcm: ByteArray) : ShadowAudioRecord.AudioRecordSource {
  /** Bytes heard so far. */
  @Volatile var pos = 0
    private set
  /** The recorders that opened this microphone. */
  val recorders = CopyOnWriteArraySet<AudioRecord>()

  override fun readInByteArray(data: ByteArray, offset: Int, size: Int, isBlocking: Boolean): Int {
    // size / 32 turns bytes into milliseconds, so a 2560-byte read takes about 80 ms.
    Thread.sleep(size / 32L)
    for (i in 0 until size) data[offset + i] = pcm.getOrElse(pos++) { 0 }
    return size
  }

  override fun readInShortArray(data: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
    val bytes = ByteArray(size * 2)
    readInByteArray(bytes, 0, bytes.size, isBlocking)
    // Rebuilds each little-endian sample. The low byte is masked so it stays unsigned, and the
    // high byte keeps its sign when shifted. For example, bytes 0x34 and 0xFF give 0xFF34, which
    // is -204.
    for (i in 0 until size) data[offset + i] = ((bytes[2 * i].toInt() and 0xFF) or (bytes[2 * i + 1].toInt() shl 8)).toShort()
    return size
  }

  companion object {
    /** Every AudioRecord opened from now on hears this audio. */
    fun plugIn(pcm: ByteArray) = Microphone(pcm).also { mic -> ShadowAudioRecord.setSourceProvider { mic.recorders += it; mic } }
  }
}
