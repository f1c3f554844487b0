package com.calrenia.app.ui.features

import android.content.Context
import com.calrenia.app.voice.SpeechPlayer
import com.calrenia.app.voice.VoiceServices
import com.calrenia.app.voice.speakableText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Process-wide singleton for text-to-speech playback.
 *
 * All callers share a single player and a single source of truth for
 * "what is speaking right now".
 */
object ReadAloud {

    private val _current = MutableStateFlow("")
    private val _loading = MutableStateFlow(false)
    /**
     * ("", "") means no error to show.
     */
    private val _error = MutableStateFlow("" to "")

    /** id of the block currently speaking or in the middle of buffering, or "". */
    val current: StateFlow<String> = _current

    /** true while a fetch is in flight (so the matching button can spin). */
    val loading: StateFlow<Boolean> = _loading

    /** (id, message) for the most recent failure; shown under the matching button. */
    val error: StateFlow<Pair<String, String>> = _error

    private var job: Job? = null
    private var player: SpeechPlayer? = null
    private var generation = 0

    /** Start speaking [text] for the block identified by [id], or stop if it's already the active one. */
    fun toggle(context: Context, id: String, text: String, scope: CoroutineScope) {
        // Pressing the active block's button again stops it.
        if (_current.value == id) {
            stop()
            return
        }
        stop()
        // Captured after stop() has bumped the counter; any later toggle or stop makes this job
        // stale.
        val mine = generation
        _error.value = "" to ""
        _current.value = id
        _loading.value = true
        // Built once from the application context and reused by every caller, so no activity is
        // held.
        val p = player ?: VoiceServices.playerFactory(context.applicationContext).also { player = it }
        job = scope.launch {
            try {
                val bytes = withContext(Dispatchers.IO) {
                    VoiceServices.speaker.synthesize(speakableText(spokenText(text)))
                }
                // A stale job drops its audio, since a newer toggle or stop owns the shared state
                // now.
                if (mine == generation) {
                    _loading.value = false  // audio is ready; stop spinning
                    p.play(bytes)
                }
            } catch (e: CancellationException) {
                // Rethrown so a cancel from stop() is never reported as an error.
                throw e
            } catch (e: Exception) {
                if (mine == generation) {
                    _error.value = id to (e.message ?: "Could not read this aloud.")
                }
            } finally {
                // Only clear state if we're still the active generation. A
                // newer toggle has already reset it.
                if (mine == generation) {
                    _current.value = ""
                    _loading.value = false
                }
            }
        }
    }

    fun stop() {
        // Bumped before cancelling so the cancelled job's checks see a stale generation and leave
        // the state alone.
        ++generation
        job?.cancel()
        job = null
        player?.stop()
        _current.value = ""
        _loading.value = false
    }
}
