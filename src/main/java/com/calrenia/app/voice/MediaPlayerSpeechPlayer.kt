/*
 * Plays MP3 bytes by writing them to a temporary cache file and opening that file in a MediaPlayer
 * while transient audio focus is held. play suspends until the clip completes, the player errors,
 * stop is called or the coroutine is cancelled. Its finally block then releases the player,
 * abandons focus and deletes the file. play and stop share finishCurrent: stop invokes the current
 * play's resume callback. A new play calls stop first, so the earlier play finishes, and its
 * cleanup leaves the newer callback and the playing flag alone.
 */
package com.calrenia.app.voice

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Plays synthesized speech through [MediaPlayer] while holding transient
 * audio focus.
 */
class MediaPlayerSpeechPlayer(private val context: Context) : SpeechPlayer {

    private val _playing = MutableStateFlow(false)
    override val playing: StateFlow<Boolean> = _playing

    /** Finishes whichever playback is current. */
    private var finishCurrent: (() -> Unit)? = null

    override suspend fun play(mp3: ByteArray) {
        // This ends any earlier playback before the new one takes over finishCurrent.
        stop()
        val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // setDataSource is given a file path, so the bytes go through a temporary file.
        val temp = File.createTempFile("speech", ".mp3", context.cacheDir)
        var player: MediaPlayer? = null
        var focus: AudioFocusRequest? = null
        var ownFinish: (() -> Unit)? = null
        try {
            temp.writeBytes(mp3)
            focus = requestFocus(audio)
            // ownFinish lets the finally block tell whether finishCurrent still belongs to this
            // call.
            suspendCancellableCoroutine { cont ->
                val finish: () -> Unit = {
                    if (cont.isActive) cont.resume(Unit)
                }
                finishCurrent = finish
                ownFinish = finish
                // This clears the callback, so the finally block sees null and resets the playing
                // flag.
                cont.invokeOnCancellation { finishCurrent = null }
                val p = MediaPlayer().also { player = it }
                p.setAudioAttributes(speechAttributes())
                p.setOnCompletionListener { finish() }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                p.setOnErrorListener { _, _, _ -> finish(); true }
                try {
                    p.setDataSource(temp.absolutePath)
                    p.prepare()
                    _playing.value = true
                    p.start()
                } catch (error: Exception) {
                    // A failed setDataSource, prepare or start resumes at once. The finally block
                    // then resets the flag, even if it was already set true.
                    finish()
                }
            }
        } finally {
            // Runs on completion, stop, error or cancellation. stop and release are wrapped
            // because a player that never prepared may throw.
            // Cancellation has already cleared the callback; a newer play's callback stays.
            if (finishCurrent == null || finishCurrent === ownFinish) {
                finishCurrent = null
                _playing.value = false
            }
            player?.let {
                runCatching { it.stop() }
                runCatching { it.release() }
            }
            // focus is still null when writing the file failed, so nothing is abandoned in that
            // case.
            release(audio, focus)
            temp.delete()
        }
    }

    override fun stop() {
        finishCurrent?.invoke()
    }

    private fun speechAttributes(): AudioAttributes =
        AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANT)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()

    private fun requestFocus(audio: AudioManager): AudioFocusRequest {
        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(speechAttributes())
            .build()
        audio.requestAudioFocus(request)
        return request
    }

    private fun release(audio: AudioManager, focus: AudioFocusRequest?) {
        focus?.let { audio.abandonAudioFocusRequest(it) }
    }
}
