package com.calrenia.app.voice

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import java.io.File
import java.io.IOException

/**
 * The real recorder: AAC in MP4, 16 kHz mono, 48 kb/s, capped at two minutes.
 *
 * `MediaRecorder.stop()` throws when nothing usable was captured. [halt] returns whether stop
 * succeeded and throws nothing, so [stop] reports [VoiceException.TooShort] instead and [cancel]
 * never crashes. [start] releases the half-built recorder on any failure and rethrows.
 */
class MediaRecorderVoiceRecorder(private val context: Context) : VoiceRecorder {

    private var recorder: MediaRecorder? = null
    private var file: File? = null
    private var startedAt = 0L
    private var stoppedAt = 0L

    override val recording: Boolean get() = recorder != null

    /**
     * While recording this is live time; once halted it freezes at the stop moment, e.g. started
     * at 1000, halted at 3500 gives 2500.
     */
    override val elapsedMillis: Long
        get() = (if (recorder != null) SystemClock.elapsedRealtime() else stoppedAt) - startedAt

    @Suppress("DEPRECATION") // the context-less constructor is deprecated from API 31
    @Throws(IOException::class)
    override fun start(output: File) {
        check(recorder == null) { "Already recording" }
        val created = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(context)
        } else {
            MediaRecorder()
        }
        try {
            created.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioSamplingRate(16000)
                setAudioChannels(1)
                setAudioEncodingBitRate(48000)
                setMaxDuration(MAX_RECORDING_MILLIS)
                setOutputFile(output.absolutePath)
                // Max-duration auto-stop.
                setOnInfoListener { _, what, _ -> if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) halt() }
                prepare()
                start()
            }
        } catch (e: Exception) {
            // A release failure must not hide the start failure.
            runCatching { created.release() }
            output.delete()
            throw e
        }
        // Fields are set only after start succeeds, so a failed start leaves recording false and a
        // retry allowed.
        recorder = created
        file = output
        startedAt = SystemClock.elapsedRealtime()
        stoppedAt = startedAt
    }

    /** Stop the recorder if it is running. Never throws; returns whether the stop succeeded. */
    private fun halt(): Boolean {
        val finishing = recorder ?: return true
        // Cleared before stop so a second halt, from the info listener and then stop(), returns
        // true at once.
        recorder = null
        stoppedAt = SystemClock.elapsedRealtime()
        val stopped = runCatching { finishing.stop() }.isSuccess
        runCatching { finishing.release() }
        return stopped
    }

    @Throws(VoiceException.TooShort::class)
    override fun stop(): File {
        val output = checkNotNull(file) { "Not recording" }
        val stopped = halt()
        file = null
        // The recorder is already null here, so elapsedMillis reads the frozen duration; clips
        // under 700 ms are deleted.
        if (!stopped || elapsedMillis < MIN_RECORDING_MILLIS) {
            output.delete()
            throw VoiceException.TooShort()
        }
        return output
    }

    override fun cancel() {
        // Deletes the clip even when stopping failed.
        halt()
        file?.delete()
        file = null
    }
}
