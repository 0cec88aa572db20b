package com.cylero

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import ai.onnxruntime.TensorInfo
import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioRecordingConfiguration
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Base64
import android.util.Log
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.nio.FloatBuffer
import java.util.concurrent.atomic.AtomicBoolean

/**
 * OpenWakeWord Pipeline (CPU-only, on-device):
 *
 *   Audio (16kHz, 16-bit PCM, mono)
 *      ↓ chunk = 1280 samples (80ms)
 *   melspectrogram.onnx     → frames × 32 mel bins
 *      ↓ sliding window of 76 frames (8 frames stride)
 *   embedding_model.onnx    → embedding (96-dim float)
 *      ↓ Buffer aus n embeddings (n = wakeword input frames)
 *   <wakeword>.onnx         → score float
 *      ↓ score >= threshold
 *   DeviceEventEmitter("WakeWordDetected", { model, preTriggerPcm })
 *
 * Modell-Dateien liegen in den Assets unter openwakeword/.
 *
 * Performance & UX:
 *  - Preprocessing-Modelle werden NUR bei init() geladen, NICHT bei start().
 *  - WakeLock (PARTIAL_WAKE_LOCK) verhindert dass der CPU im Doze einschläft,
 *    sonst bleibt das Mic-Stream still ohne Crash.
 *  - AudioRecordingCallback erkennt wenn eine andere App das Mikro
 *    beansprucht, und pausiert wake-word automatisch.
 */
class OpenWakeWordModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    companion object {
        private const val TAG = "OpenWakeWord"
        private const val SAMPLE_RATE = 16000
        private const val CHUNK_SAMPLES = 1280             // 80 ms
        private const val MEL_BINS = 32
        private const val MEL_FRAMES_PER_EMBEDDING = 76    // ~Modell-Input
        private const val EMBEDDING_DIM = 96
        private const val EMBEDDING_STRIDE = 8             // Frames zwischen Embeddings
        private const val DEFAULT_WW_INPUT_FRAMES = 16     // dynamisch überschrieben

        // Rolling-Buffer: haelt die letzten Sekunden Mic-Audio, damit beim
        // Wake-Word-Trigger die PCM-Vorgeschichte mit dem Event mitgeschickt
        // werden kann — sonst geht der direkt anschliessend gesprochene Satz
        // verloren.
        private const val PRE_TRIGGER_SAMPLES = 24000            // 1.5s
        /**
         * 2 s = 32000 samples, larger than the 24000 taken per snapshot.
         */
        private const val PCM_RING_SAMPLES = SAMPLE_RATE * 2     // 2s Puffer

        // Suppress detection for the first N ms after AudioRecord starts. The
        // microphone bring-up can produce a spike that the model scores as a
        // wake-word.
        private const val STARTUP_SUPPRESSION_MS = 600L
    }

    private val env: OrtEnvironment = OrtEnvironment.getEnvironment()
    private var melSession: OrtSession? = null
    private var embSession: OrtSession? = null
    private var wwSession: OrtSession? = null
    private var melInputName: String = "input"
    private var embInputName: String = "input_1"
    private var wwInputName: String = "input"
    private var wwInputFrames: Int = DEFAULT_WW_INPUT_FRAMES

    private var audioRecord: AudioRecord? = null
    private var captureThread: Thread? = null
    private val running = AtomicBoolean(false)
    // Gesetzt, wenn eine andere App das Mikro belegt (handleRecordingConfigChange).
    @Volatile private var externallyPaused = false
    private var wakeLock: PowerManager.WakeLock? = null
    private var recordingCallback: AudioManager.AudioRecordingCallback? = null
    // Mic-Gate: Hardware-Audio-Effekte haengen an der recording-Session
    // und filtern Sprache automatisch (Echo bei Lautsprecher, Rausch).
    private var aec: AcousticEchoCanceler? = null
    private var ns: NoiseSuppressor? = null
    private var agc: AutomaticGainControl? = null
    // Timestamp des AudioRecord.startRecording() — Detections unmittelbar
    // danach werden unterdrueckt.
    private var recordingStartedMs: Long = 0L

    private val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

    private val audioManager: AudioManager by lazy {
        reactApplicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    private val melBuffer: ArrayList<FloatArray> = ArrayList(256)
    private var melProcessedIdx = 0

    /**
     * Holds at most wwInputFrames embeddings, oldest first.
     */
    private val embBuffer: ArrayDeque<FloatArray> = ArrayDeque(32)

    // Cooldown nach Detection — das Modell erzeugt mehrere Score-Spitzen
    // hintereinander, solange der Trigger-Frame im Sliding-Window bleibt.
    private var debounceMs = 1500L
    private var lastDetectionMs = 0L

    // Voting: verhindert Single-Frame-False-Positives. `patience`
    // aufeinanderfolgende Embeddings mit score >= threshold sind noetig bevor
    // ein Detect-Event ausgeloest wird.
    private var threshold = 0.5f
    private var patience = 2
    /**
     * Counts scores at or above threshold in a row. Reset by a low score or by an emit.
     */
    private var consecutiveAboveThreshold = 0

    private var modelName = "hey_jarvis"

    // Rolling-Buffer fuer PCM-Daten — wird beim Capture-Loop pro Chunk
    // gefuellt und bei Wake-Word-Emit nach base64 in ein Event geschrieben.
    // Zugriff ist ueber pcmRingLock synchronisiert.
    private val pcmRing = ShortArray(PCM_RING_SAMPLES)
    private var pcmRingPos = 0
    private var pcmRingFilled = false
    private val pcmRingLock = Any()

    override fun getName() = "OpenWakeWord"

    /**
     * Lädt das Modell <modelName>.onnx aus assets/openwakeword/.
     *  - modelName: z.B. "hey_jarvis"; Custom-Modelle werden ueber denselben
     *    Asset-Lookup `openwakeword/<name>.onnx` gefunden.
     *  - threshold: 0.0..1.0
     *  - patience: Anzahl aufeinanderfolgender Embeddings die über Threshold
     *    liegen müssen (mindestens 1).
     *  - debounceMs: Cooldown zwischen zwei Detections.
     */
    // Synchronized with processChunk, so the capture thread never runs on sessions being replaced.
    @Synchronized
    @ReactMethod
    fun init(modelName: String, threshold: Double, patience: Int, debounceMs: Int, promise: Promise) {
        try {
            // Old sessions are closed first so a re-init does not keep them open. On failure all
            // sessions are null again, and start() rejects with NOT_INITIALIZED.
            disposeSessions()

            this.modelName = modelName
            this.threshold = threshold.toFloat()
            // Values below 1 become 1, so one score at or above threshold is the minimum to emit.
            this.patience = patience.coerceAtLeast(1)
            this.debounceMs = debounceMs.toLong()

            val assetMgr = reactApplicationContext.assets
            // A missing asset throws and rejects init with INIT_FAILED.
            val melBytes = assetMgr.open("openwakeword/melspectrogram.onnx").use { it.readBytes() }
            val embBytes = assetMgr.open("openwakeword/embedding_model.onnx").use { it.readBytes() }
            val modelPath = "openwakeword/$modelName.onnx"
            val modelBytes = assetMgr.open(modelPath).use { it.readBytes() }

            val opts = OrtSession.SessionOptions()
            melSession = env.createSession(melBytes, opts)
            embSession = env.createSession(embBytes, opts)
            wwSession = env.createSession(modelBytes, opts)

            // Input names come from the model files, replacing the defaults set on the fields.
            melInputName = melSession!!.inputNames.first()
            embInputName = embSession!!.inputNames.first()
            wwInputName = wwSession!!.inputNames.first()

            val wwInputShape = (wwSession!!.inputInfo[wwInputName]?.info as? TensorInfo)?.shape
            // Dimension 1 of the wake-word input is the embedding count. A dynamic or missing
            // dimension (not > 0) falls back to 16.
            wwInputFrames = wwInputShape?.getOrNull(1)?.toInt()?.takeIf { it > 0 }
                ?: DEFAULT_WW_INPUT_FRAMES

            Log.i(TAG, "Init OK: model=$modelName wwFrames=$wwInputFrames " +
                "threshold=$threshold patience=$patience debounce=${debounceMs}ms " +
                "(inputs: mel=$melInputName emb=$embInputName ww=$wwInputName)")
            promise.resolve(true)
        } catch (e: Exception) {
            Log.e(TAG, "Init fehlgeschlagen: ${e.message}", e)
            disposeSessions()
            promise.reject("INIT_FAILED", e.message ?: "Unbekannter Fehler", e)
        }
    }

    /**
     * Öffnet das Mikro und startet die Capture-Loop. Die Sessions sind
     * nach init() bereits geladen — der start() dauert kaum länger als das
     * AudioRecord-Setup.
     *
     * Zusätzlich: AudioRecordingCallback registrieren damit wir merken wenn
     * eine andere App auch das Mikro braucht. Dann wird pausiert, sonst
     * kollidieren zwei AudioRecord-Streams und einer der beiden bekommt Stille.
     */
    @ReactMethod
    fun start(promise: Promise) {
        // A second start() while running resolves without touching the recorder or the callback.
        if (running.get()) {
            promise.resolve(true)
            return
        }
        if (melSession == null || embSession == null || wwSession == null) {
            promise.reject("NOT_INITIALIZED", "init() muss vor start() aufgerufen werden")
            return
        }
        if (ContextCompat.checkSelfPermission(reactApplicationContext, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) {
            promise.reject("NO_MIC_PERMISSION", "RECORD_AUDIO Permission fehlt")
            return
        }

        try {
            // A loop that ended on a read error leaves its recorder and effects; they go first.
            stopAndReleaseRecording()
            acquireAndStartRecording()
            // WakeLock hält die CPU wach. PARTIAL_WAKE_LOCK verhindert nur CPU-
            // Sleep, Display darf weiterhin ausgehen.
            try {
                // A lock still held from a paused or ended capture is released, not replaced.
                releaseWakeLock()
                val pm = reactApplicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CyleRo:WakeWordRecord").apply {
                    // Without reference counting, one release() frees the lock however often it
                    // was acquired.
                    setReferenceCounted(false)
                    // 8 h = 28,800,000 ms. After that the lock expires even if stop() is never
                    // called.
                    acquire(8 * 60 * 60 * 1000L) // max 8h
                }
                Log.i(TAG, "WakeLock acquired")
            } catch (e: Exception) {
                Log.w(TAG, "WakeLock acquire fehlgeschlagen: ${e.message}")
            }
            // Mic-Konflikt-Watcher: pausiert wenn eine andere App das Mikro beansprucht.
            registerRecordingCallback()
            Log.i(TAG, "Lauschen gestartet (model=$modelName)")
            promise.resolve(true)
        } catch (e: Exception) {
            Log.e(TAG, "start fehlgeschlagen", e)
            // Undo a partial start so a later start() is not skipped by the running check.
            stopAndReleaseRecording()
            promise.reject("START_FAILED", e.message ?: "Unbekannter Fehler", e)
        }
    }

    /**
     * Erzeugt AudioRecord, attached AEC/NS/AGC, startet Recording + Capture-Thread.
     * Wirft IllegalStateException wenn der AudioRecord nicht INITIALIZED ist,
     * z.B. wenn das Mikro belegt ist.
     */
    private fun acquireAndStartRecording() {
        // The buffer size is in bytes. The floor of 1280 * 8 = 10240 bytes is 5120 samples, or 320
        // ms. It also replaces a negative error code from getMinBufferSize.
        val minBuf = AudioRecord.getMinBufferSize(
            SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
        ).coerceAtLeast(CHUNK_SAMPLES * 8)

        // VOICE_COMMUNICATION aktiviert auf vielen Android-Geraeten das
        // Hardware-AEC (Echo-Cancellation), damit die eigene Lautsprecher-
        // Ausgabe das Wake-Word nicht ausloest.
        val r = AudioRecord(
            MediaRecorder.AudioSource.VOICE_COMMUNICATION,
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            minBuf
        )
        if (r.state != AudioRecord.STATE_INITIALIZED) {
            r.release()
            // The unusable recorder is released before throwing, so start() has nothing left to
            // clean up for it.
            throw IllegalStateException("AudioRecord nicht initialisiert (Mikro belegt?)")
        }
        audioRecord = r

        // Acoustic Echo Canceler explizit aktivieren. Auf Geraeten ohne
        // Hardware-AEC liefert create() `null`.
        try {
            if (AcousticEchoCanceler.isAvailable()) {
                aec = AcousticEchoCanceler.create(r.audioSessionId)?.apply { enabled = true }
                Log.i(TAG, "AEC aktiviert (enabled=${aec?.enabled})")
            }
        } catch (e: Exception) {
            Log.w(TAG, "AEC failed: ${e.message}")
        }
        // Noise Suppressor + AGC: heben Sprach-Track zusaetzlich vom Hintergrund
        // ab. NS unterdrueckt stationaeren Noise, AGC stellt Lautstaerke auf
        // konstantes Niveau damit Threshold verlaesslicher greift.
        try {
            if (NoiseSuppressor.isAvailable()) {
                ns = NoiseSuppressor.create(r.audioSessionId)?.apply { enabled = true }
            }
        } catch (e: Exception) { Log.w(TAG, "NS failed: ${e.message}") }
        try {
            if (AutomaticGainControl.isAvailable()) {
                agc = AutomaticGainControl.create(r.audioSessionId)?.apply { enabled = true }
            }
        } catch (e: Exception) { Log.w(TAG, "AGC failed: ${e.message}") }

        // Inference-Buffer und PCM-Ring bei jedem Start leeren.
        resetInferenceState()
        // running must be true before the thread starts, because captureLoop exits at once when it
        // is false. The inference state is reset before the thread exists, since melBuffer and
        // embBuffer are used without a lock and only by the capture thread.
        running.set(true)
        r.startRecording()
        // Taken after startRecording(), so the 600 ms suppression window counts from the real
        // start of capture.
        recordingStartedMs = System.currentTimeMillis()

        captureThread = Thread({ captureLoop() }, "OpenWakeWordCapture").apply {
            isDaemon = true
            start()
        }
    }

    /**
     * Stoppt Capture-Thread, release AudioRecord + AEC/NS/AGC. Aufgerufen von
     * stop()/dispose() bzw. von der AudioRecordingCallback-Pause-Logik.
     */
    private fun stopAndReleaseRecording() {
        // Clearing running first lets the read loop leave. The join waits at most 1500 ms before
        // the recorder is stopped and released.
        running.set(false)
        try { captureThread?.join(1500) } catch (_: InterruptedException) {}
        captureThread = null
        try { audioRecord?.stop() } catch (_: Exception) {}
        try { audioRecord?.release() } catch (_: Exception) {}
        audioRecord = null
        releaseAudioEffects()
    }

    private fun releaseAudioEffects() {
        try { aec?.release() } catch (_: Exception) {}
        try { ns?.release() } catch (_: Exception) {}
        try { agc?.release() } catch (_: Exception) {}
        aec = null; ns = null; agc = null
    }

    @ReactMethod
    fun stop(promise: Promise) {
        unregisterRecordingCallback()
        // Cleared so a pending resume and later config changes do not restart capture after
        // stop().
        externallyPaused = false
        stopAndReleaseRecording()
        releaseWakeLock()
        Log.i(TAG, "Lauschen gestoppt")
        promise.resolve(true)
    }

    /**
     * Vollständiger Cleanup: Stop + Sessions schließen. init() muss danach
     * erneut aufgerufen werden um wieder zu lauschen.
     */
    @ReactMethod
    fun dispose(promise: Promise) {
        unregisterRecordingCallback()
        externallyPaused = false
        stopAndReleaseRecording()
        releaseWakeLock()
        // After this, start() rejects until init() has run again.
        disposeSessions()
        promise.resolve(true)
    }

    // ── Mic-Konflikt-Watcher ────────────────────────────────────────────────
    // Beobachtet AudioRecording-Sessions auf dem System. Feuert jedes Mal wenn
    // sich die Liste der aktiven Aufnahmen aendert. Taucht eine fremde Session
    // auf → pausieren (externallyPaused), sind keine fremden mehr da → fortsetzen.
    private fun registerRecordingCallback() {
        // Registering twice is a no-op.
        if (recordingCallback != null) return
        val cb = object : AudioManager.AudioRecordingCallback() {
            override fun onRecordingConfigChanged(configs: MutableList<AudioRecordingConfiguration>?) {
                handleRecordingConfigChange(configs)
            }
        }
        try {
            audioManager.registerAudioRecordingCallback(cb, mainHandler)
            recordingCallback = cb
            Log.i(TAG, "AudioRecordingCallback registriert — beobachtet andere Mic-User")
        } catch (e: Exception) {
            Log.w(TAG, "registerAudioRecordingCallback failed: ${e.message}")
        }
    }

    private fun unregisterRecordingCallback() {
        val cb = recordingCallback ?: return
        try { audioManager.unregisterAudioRecordingCallback(cb) } catch (_: Exception) {}
        recordingCallback = null
    }

    private fun handleRecordingConfigChange(configs: List<AudioRecordingConfiguration>?) {
        if (configs == null) return
        // Eine Config ist UNSERE wenn clientAudioSessionId == unsere AudioRecord
        // sessionId; ohne eigenen AudioRecord zaehlt jede Config als fremd.
        val ourSession = audioRecord?.audioSessionId
        // With no AudioRecord, ourSession is null and every config counts as external.
        val hasExternalUser = configs.any { it.clientAudioSessionId != ourSession }

        // Pausing releases only the recorder. The callback stays registered and the wake lock
        // stays held, so a later change with no external user can resume.
        if (running.get() && hasExternalUser) {
            Log.i(TAG, "Andere App nutzt Mic — Wake-Word pausiert (configs=${configs.size})")
            externallyPaused = true
            stopAndReleaseRecording()
            return
        }
        if (externallyPaused && !hasExternalUser) {
            Log.i(TAG, "Mic wieder frei — Wake-Word reaktiviert in 300ms")
            // 300ms warten — nicht in der Mitte einer ankommenden
            // Voice-Session aufwachen.
            mainHandler.postDelayed({
                // stop() and dispose() clear externallyPaused, so a resume still pending from
                // before a stop does nothing.
                if (!externallyPaused) return@postDelayed
                // Doppelt-Check — falls in der Wartezeit jemand anders das Mic
                // wieder belegt hat.
                val cfgs = audioManager.getActiveRecordingConfigurations()
                // No own recorder exists during the pause, so any active config belongs to another
                // client.
                if (cfgs.isNotEmpty()) {
                    Log.i(TAG, "Resume verworfen — anderer Mic-User noch da (${cfgs.size})")
                    return@postDelayed
                }
                externallyPaused = false
                try {
                    acquireAndStartRecording()
                    Log.i(TAG, "Wake-Word nach External-Pause reaktiviert")
                } catch (e: Exception) {
                    Log.w(TAG, "Resume nach External-Pause failed: ${e.message}")
                    stopAndReleaseRecording()
                    // Staying paused lets the next config change without an external user try
                    // again.
                    externallyPaused = true
                }
            }, 300L)
        }
    }

    private fun releaseWakeLock() {
        try {
            wakeLock?.let { if (it.isHeld) it.release() }
            if (wakeLock != null) Log.i(TAG, "WakeLock released")
        } catch (e: Exception) {
            Log.w(TAG, "WakeLock release fehlgeschlagen: ${e.message}")
        }
        wakeLock = null
    }

    @ReactMethod
    fun isAvailable(promise: Promise) {
        promise.resolve(true)
    }

    private fun disposeSessions() {
        try { melSession?.close() } catch (_: Exception) {}
        try { embSession?.close() } catch (_: Exception) {}
        try { wwSession?.close() } catch (_: Exception) {}
        melSession = null; embSession = null; wwSession = null
    }

    private fun resetInferenceState() {
        melBuffer.clear()
        melProcessedIdx = 0
        embBuffer.clear()
        consecutiveAboveThreshold = 0
        lastDetectionMs = 0L
        synchronized(pcmRingLock) {
            pcmRingPos = 0
            pcmRingFilled = false
        }
    }

    /**
     * Liest die letzten bis zu 1.5s PCM-Daten aus dem Ring-Buffer und returnt
     * sie als base64-kodierten little-endian 16-bit-PCM-String. Aufgerufen vom
     * emitDetected, damit das Audio rund um das Wake-Word mitgeschickt wird.
     */
    private fun snapshotPreTrigger(): String? {
        val out: ShortArray
        synchronized(pcmRingLock) {
            // Before the first wrap only pcmRingPos samples are valid. After the wrap the full
            // 32000-sample ring is, of which at most 24000 (1.5 s) are taken.
            val avail = if (pcmRingFilled) PCM_RING_SAMPLES else pcmRingPos
            val take = minOf(avail, PRE_TRIGGER_SAMPLES)
            if (take <= 0) return null
            out = ShortArray(take)
            // Ab dem aeltesten gewuenschten Sample chronologisch lesen,
            // mit Wrap am Ende des Rings.
            var src = (pcmRingPos - take + PCM_RING_SAMPLES) % PCM_RING_SAMPLES
            for (i in 0 until take) {
                out[i] = pcmRing[src]
                src += 1
                if (src >= PCM_RING_SAMPLES) src = 0
            }
        }
        // base64 little-endian 16-bit (= WAV-Frame-encoding).
        val bytes = ByteArray(out.size * 2)
        for (i in out.indices) {
            val s = out[i].toInt()
            bytes[i * 2]     = (s and 0xFF).toByte()
            bytes[i * 2 + 1] = ((s shr 8) and 0xFF).toByte()
        }
        return try {
            Base64.encodeToString(bytes, Base64.NO_WRAP)
        } catch (e: Exception) {
            // RN-Event-Serialisierung kann keine ByteArrays — ohne base64
            // wird das Event ohne PCM geschickt.
            Log.w(TAG, "snapshotPreTrigger base64 fehlgeschlagen: ${e.message}")
            null
        }
    }

    private fun emitDetected() {
        // Startup-Suppression: Wake-Word-Detections die unmittelbar nach
        // AudioRecord.startRecording() kommen werden verworfen
        // (Mikro-Spin-up, kurzzeitige Filter-Init).
        val sinceStart = System.currentTimeMillis() - recordingStartedMs
        // A negative difference, as after a wall-clock jump backwards, is not suppressed.
        if (sinceStart in 0 until STARTUP_SUPPRESSION_MS) {
            Log.i(TAG, "Wake-Word emit unterdrueckt (sinceStart=${sinceStart}ms < ${STARTUP_SUPPRESSION_MS}ms — Mikro-Spin-up-Spike)")
            return
        }
        val pcmB64 = snapshotPreTrigger()
        val params = Arguments.createMap().apply {
            putString("model", modelName)
            pcmB64?.let { putString("preTriggerPcm", it) }
        }
        try {
            reactApplicationContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit("WakeWordDetected", params)
        } catch (e: Exception) {
            Log.w(TAG, "emit fehlgeschlagen: ${e.message}")
        }
    }

    private fun captureLoop() {
        val buffer = ShortArray(CHUNK_SAMPLES)
        val recorder = audioRecord ?: return
        Log.i(TAG, "Capture-Loop gestartet")

        while (running.get()) {
            var read = 0
            while (read < CHUNK_SAMPLES && running.get()) {
                val n = recorder.read(buffer, read, CHUNK_SAMPLES - read)
                // Zero or a negative error code ends capture for good. Nothing restarts it until
                // start() or a resume.
                if (n <= 0) {
                    Log.w(TAG, "AudioRecord.read returned $n — Loop ende")
                    running.set(false)
                    return
                }
                read += n
            }
            // A partly read chunk is discarded when stopping, so the ring and the models only ever
            // get whole 1280-sample chunks.
            if (!running.get()) break
            // Pre-Trigger-Ringbuffer: jeder Sample-Chunk wird konserviert.
            // Bei Wake-Word-Emit wird daraus ein Snapshot erstellt.
            synchronized(pcmRingLock) {
                for (i in 0 until CHUNK_SAMPLES) {
                    pcmRing[pcmRingPos] = buffer[i]
                    pcmRingPos += 1
                    if (pcmRingPos >= PCM_RING_SAMPLES) {
                        pcmRingPos = 0
                        pcmRingFilled = true
                    }
                }
            }
            // A failing chunk is only logged. Capture continues with the next chunk.
            try { processChunk(buffer) }
            catch (e: Exception) { Log.w(TAG, "processChunk: ${e.message}") }
        }
        Log.i(TAG, "Capture-Loop beendet")
    }

    @Synchronized
    private fun processChunk(audio: ShortArray) {
        // Samples stay in the raw 16-bit range (-32768..32767) and are not normalised.
        val audioF = FloatArray(audio.size) { audio[it].toFloat() }
        val tensor = OnnxTensor.createTensor(env, FloatBuffer.wrap(audioF), longArrayOf(1, audio.size.toLong()))
        val melOut = melSession!!.run(mapOf(melInputName to tensor))

        @Suppress("UNCHECKED_CAST")
        val melData = melOut[0].value as Array<Array<Array<FloatArray>>>
        tensor.close()

        val frames = melData[0][0]
        for (frame in frames) {
            // Every mel value is scaled as x / 10 + 2 before buffering. The embedding windows are
            // built from these scaled values.
            val scaled = FloatArray(frame.size) { frame[it] / 10.0f + 2.0f }
            melBuffer.add(scaled)
        }
        melOut.close()

        // One embedding per full 76-frame window, and each window starts 8 frames after the
        // previous one, so neighbouring windows share 68 frames. No embedding exists until 76 mel
        // frames have arrived.
        while (melBuffer.size >= melProcessedIdx + MEL_FRAMES_PER_EMBEDDING) {
            val window = FloatArray(MEL_FRAMES_PER_EMBEDDING * MEL_BINS)
            var pos = 0
            for (i in 0 until MEL_FRAMES_PER_EMBEDDING) {
                val f = melBuffer[melProcessedIdx + i]
                System.arraycopy(f, 0, window, pos, MEL_BINS)
                pos += MEL_BINS
            }

            val embTensor = OnnxTensor.createTensor(
                env, FloatBuffer.wrap(window),
                longArrayOf(1, MEL_FRAMES_PER_EMBEDDING.toLong(), MEL_BINS.toLong(), 1)
            )
            val embOut = embSession!!.run(mapOf(embInputName to embTensor))
            @Suppress("UNCHECKED_CAST")
            val embData = embOut[0].value as Array<Array<Array<FloatArray>>>
            embTensor.close()
            val emb = embData[0][0][0]
            // The buffer holds its own copy of the 96 floats.
            embBuffer.addLast(emb.copyOf())
            // Buffer auf modell-erwartete Input-Frames trimmen
            while (embBuffer.size > wwInputFrames) embBuffer.removeFirst()
            embOut.close()

            melProcessedIdx += EMBEDDING_STRIDE
        }

        // Trim consumed frames so the buffer stays bounded. Example: melProcessedIdx 88 with 100
        // frames gives drop 12, keeps 88 frames and sets the index to 76, so the next window still
        // starts at the same frame (old index 88, new 76).
        if (melProcessedIdx > MEL_FRAMES_PER_EMBEDDING) {
            val drop = melProcessedIdx - MEL_FRAMES_PER_EMBEDDING
            val tail = melBuffer.subList(drop, melBuffer.size).toList()
            melBuffer.clear()
            melBuffer.addAll(tail)
            melProcessedIdx = MEL_FRAMES_PER_EMBEDDING
        }

        // No score is computed until the embedding buffer is full.
        if (embBuffer.size < wwInputFrames) return

        val flat = FloatArray(wwInputFrames * EMBEDDING_DIM)
        var pos = 0
        for (e in embBuffer) {
            System.arraycopy(e, 0, flat, pos, EMBEDDING_DIM)
            pos += EMBEDDING_DIM
        }
        val wwTensor = OnnxTensor.createTensor(
            env, FloatBuffer.wrap(flat),
            longArrayOf(1, wwInputFrames.toLong(), EMBEDDING_DIM.toLong())
        )
        val wwOut = try { wwSession!!.run(mapOf(wwInputName to wwTensor)) } finally { wwTensor.close() }

        @Suppress("UNCHECKED_CAST")
        val scoreArr = wwOut.use { it[0].value as Array<FloatArray> }
        // The first element of the first row is the score compared against threshold.
        val score = scoreArr[0][0]

        // Example with patience 2 and debounceMs 1500: two scores in a row at or above threshold
        // emit once. The counter resets only on an emit or a low score, so if scores stay high
        // during the cooldown, the first chunk after 1500 ms emits again.
        if (score >= threshold) {
            consecutiveAboveThreshold += 1
            if (consecutiveAboveThreshold >= patience) {
                val now = System.currentTimeMillis()
                // lastDetectionMs is 0 after every reset, so the first detection after start is
                // never debounced.
                if (now - lastDetectionMs >= debounceMs) {
                    // lastDetectionMs is set before emitDetected(), so a detection dropped by
                    // startup suppression still starts the debounce cooldown.
                    lastDetectionMs = now
                    consecutiveAboveThreshold = 0
                    Log.i(TAG, "Wake-Word erkannt! score=$score model=$modelName")
                    emitDetected()
                }
            }
        } else {
            consecutiveAboveThreshold = 0
        }
    }

    // Von RN NativeEventEmitter erwartet.
    @ReactMethod fun addListener(eventName: String) {}
    @ReactMethod fun removeListeners(count: Int) {}
}
