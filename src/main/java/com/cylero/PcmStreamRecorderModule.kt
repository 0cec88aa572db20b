/*
 * Streams microphone audio to JavaScript as 16 kHz mono 16-bit PCM in fixed 6400-byte chunks.
 * start() checks the microphone permission and builds an AudioRecord. It attaches whichever echo,
 * noise and gain effects the device offers, takes a partial wake lock and launches a daemon thread
 * that runs captureLoop. That thread fills each chunk completely, Base64-encodes it and emits it
 * with a sequence number and a wall-clock timestamp; a read failure becomes one error event.
 * stop() ends the loop through the atomic running flag, then joins the thread and releases the
 * recorder, the effects and the wake lock.
 */
package com.cylero

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.os.PowerManager
import android.util.Base64
import android.util.Log

import androidx.core.content.ContextCompat

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

import java.util.concurrent.atomic.AtomicBoolean

/**
 * PcmStreamRecorderModule — liefert live PCM-Audio (16 kHz, mono, s16le)
 * in kleinen Chunks an JS.
 *
 * DESIGN:
 *  - AudioSource.VOICE_COMMUNICATION
 *  - AcousticEchoCanceler + NoiseSuppressor + AutomaticGainControl, sofern verfuegbar
 *  - WakeLock PARTIAL für Screen-off Betrieb
 *  - Capture-Thread liest jeweils 3200 Samples (== 200 ms) Chunks
 *  - Events: PcmStreamChunk { pcm: Base64, seq: Number, ts: Number }
 *            PcmStreamError { error: String }
 *
 * STOP sendet keinen finalen Event.
 */
class PcmStreamRecorderModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  companion object {
    private const val TAG = "PcmStreamRecorder"
    private const val SAMPLE_RATE = 16000
    private const val CHUNK_SAMPLES = 3200          // 200 ms @ 16 kHz mono
    private const val BYTES_PER_SAMPLE = 2          // PCM_16BIT
    /**
     * 6400 bytes: 3200 samples times 2 bytes each, so every emitted chunk carries 200 ms of audio.
     */
    private const val CHUNK_BYTES = CHUNK_SAMPLES * BYTES_PER_SAMPLE
  }

  /**
   * Assigned only after initialization succeeds. captureLoop reads it once when it starts, so it
   * must be set before the thread is launched.
   */
  private var audioRecord: AudioRecord? = null
  private var captureThread: Thread? = null
  /**
   * Atomic because the bridge thread writes it and the capture thread polls it. start() also uses
   * it to return early when recording is already running.
   */
  private val running = AtomicBoolean(false)
  /**
   * Written by the capture thread during a session and reset to 0 by start() before recording
   * begins.
   */
  private var seq: Long = 0L
  private var wakeLock: PowerManager.WakeLock? = null

  /**
   * Kept so releaseAudioEffects() can free them. Each stays null when the device lacks that effect
   * or creating it throws.
   */
  private var aec: AcousticEchoCanceler? = null
  private var ns: NoiseSuppressor? = null
  private var agc: AutomaticGainControl? = null

  override fun getName(): String = "PcmStreamRecorder"

  /**
   * Empty because events go out through RCTDeviceEventEmitter, so there is no per-listener state
   * to track.
   */
  @ReactMethod
  fun addListener(eventName: String) {}

  @ReactMethod
  fun removeListeners(count: Int) {}

  @ReactMethod
  fun start(promise: Promise) {
    // A repeated start() resolves true without creating a second recorder or thread.
    if (running.get()) {
      promise.resolve(true)
      return
    }

    if (ContextCompat.checkSelfPermission(
        reactApplicationContext, Manifest.permission.RECORD_AUDIO
      ) != PackageManager.PERMISSION_GRANTED
    ) {
      // Rejects rather than asking for the permission, so RECORD_AUDIO must be granted before
      // start() is called.
      promise.reject("NO_MIC_PERMISSION", "RECORD_AUDIO Permission fehlt")
      return
    }

    try {
      val channelConfig = AudioFormat.CHANNEL_IN_MONO
      val audioFormat = AudioFormat.ENCODING_PCM_16BIT
      val minBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE, channelConfig, audioFormat)
      // Puffer mind. das 4-fache der Chunk-Groesse.
      val bufferSize = maxOf(minBuf, CHUNK_BYTES * 4)

      @Suppress("MissingPermission")
      val rec = AudioRecord(
        MediaRecorder.AudioSource.VOICE_COMMUNICATION,
        SAMPLE_RATE, channelConfig, audioFormat, bufferSize
      )
      // A recorder that could not open the input reports a state other than STATE_INITIALIZED. It
      // is released here because it is never stored in audioRecord.
      if (rec.state != AudioRecord.STATE_INITIALIZED) {
        rec.release()
        promise.reject("AUDIO_INIT", "AudioRecord nicht initialisiert (Mikro belegt? OpenWakeWord noch aktiv?)")
        return
      }
      audioRecord = rec

      // AEC + NS + AGC aktivieren, sofern verfuegbar
      try {
        // Each effect has its own try block, so one failure neither blocks the others nor aborts
        // recording. All of them attach to this recorder's audio session.
        if (AcousticEchoCanceler.isAvailable()) {
          aec = AcousticEchoCanceler.create(rec.audioSessionId)
          aec?.enabled = true
        }
      } catch (e: Exception) { Log.w(TAG, "AEC failed: ${e.message}") }
      try {
        if (NoiseSuppressor.isAvailable()) {
          ns = NoiseSuppressor.create(rec.audioSessionId)
          ns?.enabled = true
        }
      } catch (e: Exception) { Log.w(TAG, "NS failed: ${e.message}") }
      try {
        if (AutomaticGainControl.isAvailable()) {
          agc = AutomaticGainControl.create(rec.audioSessionId)
          agc?.enabled = true
        }
      } catch (e: Exception) { Log.w(TAG, "AGC failed: ${e.message}") }

      seq = 0L
      // Set before the thread starts, because captureLoop exits at once if it sees false.
      running.set(true)
      rec.startRecording()

      // WakeLock: PARTIAL behaelt nur CPU wach, nicht den Bildschirm.
      // Wird in stop() wieder released.
      try {
        val pm = reactApplicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = pm.newWakeLock(
          PowerManager.PARTIAL_WAKE_LOCK,
          "CyleRo:PcmStreamRecord"
        ).apply {
          // Not reference-counted, so the single release() in releaseWakeLock frees it.
          setReferenceCounted(false)
          // 28,800,000 ms = 8 h, after which the lock lapses by itself if stop() never runs. A
          // failure here is only logged and recording continues.
          acquire(28_800_000L) // 8h Safety-Cap
        }
      } catch (e: Exception) {
        Log.w(TAG, "WakeLock acquire fehlgeschlagen: ${e.message}")
      }

      captureThread = Thread({ captureLoop() }, "PcmStreamRecorderCapture").apply {
        isDaemon = true
        start()
      }
      Log.i(TAG, "Recording gestartet (16kHz mono s16le, ${CHUNK_SAMPLES} samples/chunk)")
      promise.resolve(true)
    } catch (e: Exception) {
      Log.e(TAG, "start fehlgeschlagen", e)
      // Clearing running first makes a capture loop that has already started exit. The rest undoes
      // whatever steps completed before the exception.
      running.set(false)
      audioRecord?.release()
      audioRecord = null
      releaseAudioEffects()
      releaseWakeLock()
      promise.reject("START_FAILED", e.message ?: "Unbekannter Fehler", e)
    }
  }

  @ReactMethod
  fun stop(promise: Promise) {
    // Also works when nothing is recording, because every step tolerates null fields. Clearing the
    // flag first lets captureLoop leave its read loops, and the join waits up to 1.5 s before the
    // recorder is stopped and released.
    running.set(false)
    try {
      captureThread?.join(1500)
    } catch (_: InterruptedException) {}
    captureThread = null
    try {
      audioRecord?.stop()
    } catch (_: Exception) {}
    try {
      audioRecord?.release()
    } catch (_: Exception) {}
    audioRecord = null
    releaseAudioEffects()
    releaseWakeLock()
    // seq equals the number of chunks emitted this session, since it starts at 0 and increments
    // after each emit.
    Log.i(TAG, "Recording gestoppt (seq=$seq Chunks gesendet)")
    promise.resolve(true)
  }

  @ReactMethod
  fun isRecording(promise: Promise) {
    promise.resolve(running.get())
  }

  private fun captureLoop() {
    val chunk = ByteArray(CHUNK_BYTES)
    // If no recorder has been assigned, the thread ends without emitting anything.
    val rec = audioRecord ?: return
    try {
      while (running.get()) {
        var read = 0
        // Accumulates partial reads until the chunk is full, e.g. 4096 then 2304 bytes. Checking
        // running here lets stop() cut off a partly filled chunk.
        while (read < CHUNK_BYTES && running.get()) {
          val n = rec.read(chunk, read, CHUNK_BYTES - read)
          if (n > 0) {
            read += n
          } else if (!running.get()) {
            break
          } else if (n < 0) {
            // A negative error code is reported to JS as PcmStreamError below.
            throw IllegalStateException("AudioRecord.read returned $n")
          } else {
            // A result of 0 is retried every 5 ms while running.
            Thread.sleep(5)
          }
        }
        if (read < CHUNK_BYTES) {
          // Stop — ohne vollen Chunk senden wir nichts
          return
        }
        // NO_WRAP keeps the string on one line; 6400 bytes encode to 8536 characters.
        val b64 = Base64.encodeToString(chunk, Base64.NO_WRAP)
        val nowMs = System.currentTimeMillis()
        val payload: WritableMap = Arguments.createMap().apply {
          putString("pcm", b64)
          // WritableMap has no long setter, so seq and the millisecond timestamp are stored as
          // doubles, which hold these values exactly.
          putDouble("seq", seq.toDouble())
          putDouble("ts", nowMs.toDouble())
        }
        reactApplicationContext
          .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
          .emit("PcmStreamChunk", payload)
        // Incremented after the emit, so the first chunk of a session carries seq 0.
        seq += 1
      }
    } catch (e: Exception) {
      // Any exception ends the loop after one PcmStreamError. running is not cleared here, so
      // isRecording() keeps reporting true and stop() is still needed to release the recorder.
      Log.e(TAG, "captureLoop crashed", e)
      try {
        val payload: WritableMap = Arguments.createMap().apply {
          putString("error", e.message ?: "unknown")
        }
        reactApplicationContext
          .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
          .emit("PcmStreamError", payload)
      } catch (_: Exception) {}
    }
  }

  /**
   * Each release has its own try, so one failure does not skip the rest. The fields are nulled so
   * that a later call does nothing.
   */
  private fun releaseAudioEffects() {
    try { aec?.release() } catch (_: Exception) {}
    try { ns?.release() } catch (_: Exception) {}
    try { agc?.release() } catch (_: Exception) {}
    aec = null; ns = null; agc = null
  }

  private fun releaseWakeLock() {
    try {
      // The isHeld check skips release() when the 8 h timeout has already let the lock lapse.
      if (wakeLock?.isHeld == true) wakeLock?.release()
    } catch (_: Exception) {}
    wakeLock = null
  }
}
