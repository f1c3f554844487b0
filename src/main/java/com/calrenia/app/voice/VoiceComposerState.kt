package com.calrenia.app.voice

import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The composer's whole voice lifecycle as one state machine, free of Android types: recording,
 * transcription, and cleanup of the recorded clip.
 */
class VoiceComposerState(
    private val recorder: () -> VoiceRecorder,
    private val transcriber: () -> Transcriber,
    private val outputFile: () -> File,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    private val _phase = MutableStateFlow<VoicePhase>(VoicePhase.Idle)
    val phase: StateFlow<VoicePhase> = _phase

    private var active: VoiceRecorder? = null
    private var activeFile: File? = null

    /**
     * 0 when no capture is in flight.
     */
    val elapsedMillis: Long get() = active?.elapsedMillis ?: 0L

    /** True while Recording but the recorder has stopped itself (max duration). */
    val recorderStopped: Boolean get() = _phase.value is VoicePhase.Recording && active?.recording == false

    fun start() {
        // Ignored while busy; from Idle or Failed a new capture starts and replaces a Failed
        // phase.
        if (_phase.value is VoicePhase.Recording || _phase.value == VoicePhase.Transcribing) return
        val file = outputFile()
        val next = recorder()
        try {
            next.start(file)
        } catch (e: Exception) {
            // start() leaves no recorder behind, so the file is the only litter.
            file.delete()
            _phase.value = VoicePhase.Failed(e.message ?: "Could not start recording.")
            return
        }
        active = next
        activeFile = file
        // Uses the injected clock, not the recorder's own elapsedMillis.
        _phase.value = VoicePhase.Recording(clock())
    }

    /**
     * Captures what was said, or null with the phase set. The clip is always deleted before return.
     */
    suspend fun finish(): String? {
        // Fields are cleared before suspending so a concurrent cancel or start finds no recorder
        // and the clip is handled once.
        val pending = active ?: return null
        val file = activeFile
        active = null
        activeFile = null
        var captured: File? = null
        return try {
            captured = pending.stop()
            _phase.value = VoicePhase.Transcribing
            val heard = transcriber().transcribe(captured, "audio/mp4")
            val text = heard.text.trim()
            // A blank transcript is discarded, not reported as a failure.
            _phase.value = VoicePhase.Idle
            text.ifBlank { null }
        } catch (cancelled: CancellationException) {
            // Do not leave the phase stuck in Transcribing with no coroutine behind it.
            _phase.value = VoicePhase.Idle
            throw cancelled
        } catch (e: Exception) {
            // The exception message becomes user-facing Failed text, e.g. the TooShort prompt.
            _phase.value = VoicePhase.Failed(e.message ?: "Voice input failed.")
            null
        } finally {
            captured?.delete()
            // Normally the same file as captured; this also removes it when stop() throws before
            // captured is set.
            file?.delete()
        }
    }

    /**
     * Abandon an in-flight capture without transcribing. Idempotent; recorder failures are swallowed.
     */
    fun cancel() {
        // During Transcribing active is already null, so only the phase is reset here.
        active?.let { runCatching { it.cancel() } }
        activeFile?.delete()
        active = null
        activeFile = null
        _phase.value = VoicePhase.Idle
    }

    /** The error affordance was seen and dismissed. */
    fun dismissError() {
        if (_phase.value is VoicePhase.Failed) _phase.value = VoicePhase.Idle
    }
}
