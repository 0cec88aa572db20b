package com.cylero

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Build
import android.util.Base64
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * PCM-i16-Streaming über AndroidAudioTrack.
 *
 * Spec:
 *   - `start(sampleRate, channels, prerollSeconds?)`
 *     Beim Start schreibt der Writer-Thread leading-Pad (Silence).
 *     Bei prerollSeconds = 0 startet Playback sofort danach, sonst
 *     beim ersten Chunk.
 *   - `writeChunk(base64)` — ein base64-kodierter PCM-Block pro Aufruf
 *   - `end()` — Wartet, bis alle Chunks abgespielt sind, dann stoppt AudioTrack
 *   - `stop()` — Sofort stoppen + releasen
 *
 * Events:
 *   - `PcmPlaybackFinished` — Stream ist fertig abgespielt
 *
 * Default preroll = 3.5s. Mindestens 0.0s (sofortiger Start).
 * Maximal 10s.
 */
public class PcmStreamPlayerModule(
  reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {

  /**
   * Name under which the module is reached from JavaScript.
   */
  override fun getName(): String = "PcmStreamPlayer"

  // addListener/removeListeners sind Required-Methods für
  // NativeEventEmitter React-Native-seitig.
  @ReactMethod public fun addListener(eventName: String) {}
  @ReactMethod public fun removeListeners(count: Int) {}

  private var track: AudioTrack? = null
  private var writerThread: Thread? = null
  private val queue = LinkedBlockingQueue<ByteArray>()

  // Volatile, damit die Flags ohne Synchronisierung für den
  // Writer-Thread sichtbar sind (gesetzt aus den ReactMethods).
  @Volatile private var writerShouldStop: Boolean = false
  @Volatile private var endRequested: Boolean = false

  // Preroll-State: prerollBytes = 0 bedeutet sofortiges play() nach
  // der leading-Silence. bytesBuffered zählt alles was bisher an
  // write() übergeben wurde (leading + data + Silence-Padding).
  @Volatile private var prerollBytes: Int = 0
  @Volatile private var bytesBuffered: Long = 0L
  @Volatile private var playbackStarted: Boolean = false

  // Bytes pro frame im aktuellen Stream (1 mono i16 = 2, 2ch = 4).
  // AudioTrack.playbackHeadPosition ist in frames, nicht Bytes —
  // zum Vergleich mit bytesBuffered müssen wir das teilen.
  @Volatile private var streamBytesPerFrame: Int = 2

  /**
   * @param prerollSeconds wie viel Audio puffern bevor Playback startet.
   *   NaN/Infinity/negativ → [DEFAULT_PREROLL_SECONDS]. 0 = sofortiger Start.
   *   Geclampt auf [MIN_PREROLL_SECONDS, MAX_PREROLL_SECONDS].
   */
  @ReactMethod
  public fun start(sampleRate: Int, channels: Int, prerollSeconds: Double, promise: Promise) {
    try {
      // Tears down any previous track and writer first, so only one stream plays at a time.
      stopInternal()
      val clampedPreroll = if (prerollSeconds.isNaN() || prerollSeconds.isInfinite() || prerollSeconds < 0.0) {
        DEFAULT_PREROLL_SECONDS
      } else {
        prerollSeconds.coerceIn(MIN_PREROLL_SECONDS, MAX_PREROLL_SECONDS)
      }
      val channelMask = if (channels == 2) {
        AudioFormat.CHANNEL_OUT_STEREO
      } else {
        AudioFormat.CHANNEL_OUT_MONO
      }
      val minBuf = AudioTrack.getMinBufferSize(
        sampleRate,
        channelMask,
        AudioFormat.ENCODING_PCM_16BIT,
      )
      val bytesPerSec = sampleRate * channels * 2
      // At least four seconds of audio or eight minimum buffers, for example 24000 Hz mono: 48000
      // B/s × 4 = 192000 bytes.
      val bufferSize = maxOf(bytesPerSec * 4, minBuf * 8) // mindestens ~4s Buffer
      // For example 48000 B/s × 3.5 s = 168000 bytes.
      prerollBytes = (bytesPerSec * clampedPreroll).toInt()
      bytesBuffered = 0L
      playbackStarted = false
      streamBytesPerFrame = channels * 2

      val newTrack = AudioTrack.Builder()
        .setAudioAttributes(
          AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANT)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
        )
        .setAudioFormat(
          AudioFormat.Builder()
            .setSampleRate(sampleRate)
            .setChannelMask(channelMask)
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .build()
        )
        .setBufferSizeInBytes(bufferSize)
        .setTransferMode(AudioTrack.MODE_STREAM)
        .build()
      // Android 12+ (API 31): Start-Threshold in Frames setzen, damit
      // Playback erst anläuft, wenn ~100ms am Stück bereit sind.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        try {
          // At 24000 Hz this is 2400 frames. coerceAtLeast keeps it at 1 or more for sample rates
          // below 10.
          val startThresholdFrames = (sampleRate / 10).coerceAtLeast(1) // ~100ms
          newTrack.setStartThresholdInFrames(startThresholdFrames)
          Log.i(TAG, "Start-Threshold gesetzt: $startThresholdFrames frames (~100ms)")
        } catch (e: Exception) {
          Log.w(TAG, "setStartThresholdInFrames failed: ${e.message}")
        }
      }

      track = newTrack
      // Drops chunks left over from an earlier stream before the new writer starts reading.
      queue.clear()
      writerShouldStop = false
      endRequested = false

      val writer = Thread({
        // If stopInternal cleared the track before this thread ran, the writer exits at once and
        // sends no finished event.
        val t = track ?: return@Thread
        // Länge der Anlauf- und Nachlauf-Stille in Bytes, i16-aligned
        val padBytes = (bytesPerSec * LEADING_SILENCE_SECONDS).toInt() and 0x7FFFFFFE
        try {
          // Leading-Silence: deterministischer Anlauf-Buffer bevor
          // irgendein Chunk ankommt.
          if (padBytes > 0) {
            val silence = ByteArray(padBytes)
            var off = 0
            while (off < silence.size && !writerShouldStop) {
              val w = t.write(silence, off, silence.size - off)
              if (w <= 0) break
              off += w
            }
            bytesBuffered += silence.size.toLong()
          }
          // Sofort-play wenn prerollBytes=0 (keine Wartezeit bis der
          // erste Chunk ankommt).
          if (prerollBytes == 0 && !playbackStarted) {
            try {
              t.play()
              playbackStarted = true
              Log.i(TAG, "Playback sofort gestartet (preroll=0, ${bytesBuffered}B silence)")
            } catch (e: Exception) {
              Log.w(TAG, "play() sofort failed: ${e.message}")
            }
          }

          val gapThresholdFrames = sampleRate / 10       // 100ms bevor Silence-Padding startet
          val silenceChunkFrames = sampleRate / 20       // 50ms Silence-Blöcke
          var idleCounter = 0L                           // ms im aktuellen Idle-Zyklus (für Timeout)
          val maxIdleMs = 120_000L                        // nach 2min ohne Daten → Stream beenden

          // Unendlicher Loop. Auf jedem Takt:
          //  1) Chunk kommt an → spielen + idleCounter reset
          //  2) Poll-Timeout ohne Chunk UND endRequested → Stream
          //     komplett geleert, clean exit
          //  3) Nicht yet end: wenn Buffer leer UND playing → Silence
          //     unterlegen damit AudioTrack nicht in Underrun fällt
          //  4) Idle > 2min ohne Daten → Hartes Timeout, clean exit
          while (!writerShouldStop) {
            // The 50 ms poll timeout is also the clock for the idle cutoff and the underrun check,
            // so idleCounter grows by 50 per empty poll (120000 / 50 = 2400 empty polls before
            // cutoff).
            val chunk = queue.poll(50, TimeUnit.MILLISECONDS)
            if (chunk != null) {
              idleCounter = 0
              if (!playbackStarted) {
                try {
                  t.play()
                  playbackStarted = true
                  Log.i(TAG, "Playback gestartet beim 1. Chunk " +
                    "(${bytesBuffered}B leading + ${chunk.size}B data)")
                } catch (e: Exception) {
                  Log.w(TAG, "play() failed: ${e.message}")
                }
              }
              var off = 0
              while (off < chunk.size && !writerShouldStop) {
                val written = t.write(chunk, off, chunk.size - off)
                if (written <= 0) break
                off += written
              }
              bytesBuffered += chunk.size.toLong()
            } else {
              // Poll Timeout oder Stream-Ende
              if (endRequested) {
                // Playback noch nicht gestartet (z.B. nur Preroll gepuffert) → jetzt anwerfen.
                if (!playbackStarted) {
                  try {
                    t.play()
                    playbackStarted = true
                  } catch (_: Exception) {}
                }
                // The end flag is only checked after an empty poll, so every chunk already queued
                // is written before the loop exits.
                break
              }
              // Buffer leer UND Playback läuft UND Gap groß genug →
              // Silence unterlegen damit der Track nicht in Underrun fällt.
              if (playbackStarted) {
                val playedFrames = t.playbackHeadPosition
                val bufferedFrames = bytesBuffered / streamBytesPerFrame
                // Both sides are in frames: written frames minus played frames is what still sits
                // in the track. With a 24000 Hz stream, padding starts once less than 2400 frames
                // (100 ms) remain.
                val gapFrames = bufferedFrames - playedFrames
                if (gapFrames < gapThresholdFrames) {
                  // One 50 ms block, for example 1200 frames × 2 bytes = 2400 bytes for 24000 Hz
                  // mono.
                  val silenceBytes = silenceChunkFrames * streamBytesPerFrame
                  val silence = ByteArray(silenceBytes)
                  var off = 0
                  while (off < silenceBytes && !writerShouldStop) {
                    val w = t.write(silence, off, silenceBytes - off)
                    if (w <= 0) break
                    off += w
                  }
                  bytesBuffered += silenceBytes.toLong()
                }
              }
              idleCounter += 50
              if (idleCounter >= maxIdleMs) {
                Log.w(TAG, "Idle-Cutoff: ${maxIdleMs}ms keine Daten — Stream wird beendet")
                break
              }
            }
          }
          // Trailing-Silence hinter dem letzten Chunk.
          if (padBytes > 0 && !writerShouldStop) {
            val silence = ByteArray(padBytes)
            var off = 0
            while (off < padBytes && !writerShouldStop) {
              val w = t.write(silence, off, padBytes - off)
              if (w <= 0) break
              off += w
            }
            bytesBuffered += padBytes.toLong()
          }
        } catch (e: Exception) {
          Log.w(TAG, "Writer-Thread Fehler: ${e.message}")
        } finally {
          try {
            // playbackHeadPosition counts frames, so the byte total is divided by bytes per frame
            // before comparing.
            val totalFrames = (bytesBuffered / streamBytesPerFrame).toInt()
            // EXPLIZITER RETRY: wenn nach 500ms noch nichts gespielt wird,
            // versuchen wir erneut play() aufzurufen.
            var playRetried = false
            var lastPos = -1
            var stallCount = 0
            // Polls every 50 ms: 10 unchanged readings (~500 ms) at position 0 trigger one play()
            // retry, and more than 40 (~2 s) give up. lastPos starts at -1 so the first reading
            // always counts as a change.
            while (!writerShouldStop) {
              val pos = t.playbackHeadPosition
              if (pos >= totalFrames) break
              if (pos == lastPos) {
        stallCount++
                // Nach 500ms keine Position-Änderung → play nochmal rufen.
                if (stallCount == 10 && pos == 0 && !playRetried) {
                  Log.w(TAG, "playback nicht angefahren — retry play()")
                  try {
                    t.play()
            } catch (e: Exception) {
              Log.w(TAG, "retry play() failed: ${e.message}")
            }
                  playRetried = true
                }
                // Nach 2s keine Position-Änderung → Stall, abbrechen.
                if (stallCount > 40) {
                  Log.w(TAG, "playback stalled at $pos/$totalFrames — give up")
                  break
                }
              } else {
                stallCount = 0
                lastPos = pos
              }
              Thread.sleep(50)
            }
            Log.i(TAG, "Playback fertig: frames=$totalFrames pos=${t.playbackHeadPosition}")
          } catch (_: Exception) { /* track disposed */ }
          // Runs after every exit path, including stop and exceptions. The track may already be
          // released by stopInternal, hence the swallowed errors.
          try { t.stop() } catch (_: Exception) {}
          try { t.release() } catch (_: Exception) {}
          // The finished event is sent even after stop() or an idle cutoff, not only after a
          // normal end.
          try {
            reactApplicationContext
              .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
              .emit("PcmPlaybackFinished", Arguments.createMap())
          } catch (e: Exception) {
            Log.w(TAG, "PlaybackFinished emit failed: ${e.message}")
          }
        }
      }, "PcmStreamWriter")
      writer.start()
      writerThread = writer
      Log.i(TAG, "Stream gestartet: ${sampleRate}Hz ch=$channels buf=${bufferSize}B preroll=${prerollBytes}B (${clampedPreroll}s)")
      promise.resolve(true)
    } catch (e: Exception) {
      Log.e(TAG, "start fehlgeschlagen", e)
      promise.reject("START_FAILED", e.message, e)
    }
  }

  @ReactMethod
  public fun writeChunk(base64Pcm: String, promise: Promise) {
    try {
      // An empty string resolves without queueing anything.
      if (base64Pcm.isEmpty()) {
        promise.resolve(true)
        return
      }
      // Malformed base64 throws here and rejects with WRITE_FAILED.
      val bytes = Base64.decode(base64Pcm, Base64.DEFAULT)
      // The queue is unbounded, so put never blocks the caller.
      queue.put(bytes)
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("WRITE_FAILED", e.message, e)
    }
  }

  /**
   * Markiert den Stream als "kein weiterer Chunk kommt" und löst das
   * Promise auf, sobald der Writer fertig ist (höchstens 15s Wartezeit).
   */
  @ReactMethod
  public fun end(promise: Promise) {
    endRequested = true
    val w = writerThread
    // With no running writer there is nothing to wait for.
    if (w == null || !w.isAlive) {
      promise.resolve(true)
      return
    }
    Thread({
      // Resolves after at most 15 s, or earlier on interrupt, even if the writer is still
      // draining.
      try { w.join(15000) } catch (_: InterruptedException) {}
      promise.resolve(true)
    }, "PcmStreamEndWaiter").start()
  }

  @ReactMethod
  public fun stop(promise: Promise) {
    stopInternal()
    promise.resolve(true)
  }

  private fun stopInternal() {
    writerShouldStop = true
    endRequested = true
    queue.clear()
    // The interrupt wakes the writer from poll, write or sleep, and its finally block then runs.
    val oldWriter = writerThread
    oldWriter?.interrupt()
    writerThread = null
    val t = track ?: return
    try { t.pause() } catch (_: Exception) {}
    try { t.flush() } catch (_: Exception) {}
    try { t.stop() } catch (_: Exception) {}
    try { t.release() } catch (_: Exception) {}
    // The track reference is cleared after every release step, each of which may fail on an
    // already released track.
    track = null
    // The old writer ends before a following start() clears writerShouldStop and refills the queue.
    try { oldWriter?.join(1500) } catch (_: InterruptedException) {}
  }

  /**
   * Stops playback and frees the track when the React instance goes away.
   */
  override fun onCatalystInstanceDestroy() {
    stopInternal()
    super.onCatalystInstanceDestroy()
  }

  companion object {
    private const val TAG = "PcmStreamPlayer"
    private const val LEADING_SILENCE_SECONDS = 0.3   // 300ms Anlauf-Stille
    private const val TRAILING_SILENCE_SECONDS = 0.3  // 300ms Nachlauf-Stille
    private const val DEFAULT_PREROLL_SECONDS = 3.5
    private const val MIN_PREROLL_SECONDS = 0.0
    private const val MAX_PREROLL_SECONDS = 10.0
  }
}
