/*
 * Holds the chat screen's observable state and runs its network work on one main-thread scope.
 * `select` switches conversations: it saves the composer as a draft, hands a still-streaming turn
 * over to `headless`, resets the per-conversation fields, and then loads the list or messages.
 * `send` either queues the composer or calls `startTurn`, which streams a reply. Stream events
 * pass through `onStreamEvent` only while their turn number still equals `generation`. Uploads,
 * `mutate` actions and remote turns all feed the same `working`/`mutating`/`uploading` flags, and
 * `drainFollowup` checks those flags before sending a queued message. The gateway change and
 * session collectors, plus the optional shared effort observer, start in `init`.
 */
package com.calrenia.app.ui.features

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import com.calrenia.app.core.net.UploadLimits
import com.calrenia.app.data.Gateway
import com.calrenia.app.data.Phase
import com.calrenia.app.ui.arr
import com.calrenia.app.ui.jsonOf
import com.calrenia.app.ui.objects
import com.calrenia.app.ui.plainError
import com.calrenia.app.ui.str
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject
import kotlin.jvm.internal.Ref

/**
 * The chat's state holder: the conversation list, the open conversation, its streamed turn
 * (`chat/stream`), the composer with its drafts, queue and uploads.
 */
class AssistantState(
    val gateway: Gateway,
    val subjectId: String?,
    val sharedEffort: AssistantEffortState?,
) {
    /** Who a batch of uploads was started for, so results can be parked when the user moved on. */
    class ComposerUpload(val conversationId: String, val epoch: Int)

    /**
     * `SupervisorJob` keeps one failed child from cancelling the others. `Main.immediate` keeps
     * every state write on the main thread, and a launch made from the main thread runs at once
     * until its first suspension.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    var id by mutableStateOf(""); private set
    var conversation by mutableStateOf<JSONObject?>(null); private set
    var conversations by mutableStateOf(emptyList<JSONObject>()); private set
    var messages by mutableStateOf(emptyList<JSONObject>()); private set
    var changes by mutableStateOf(emptyList<JSONObject>()); private set
    var requests by mutableStateOf(emptyList<JSONObject>()); private set
    var text by mutableStateOf("")
    var tools by mutableStateOf(emptyMap<String, JSONObject>())
    var effort by mutableStateOf(""); private set
    var notice by mutableStateOf(""); private set
    var error by mutableStateOf(""); private set
    var listNote by mutableStateOf(""); private set
    var droppedFollowupNotes by mutableStateOf(emptyList<String>()); private set
    var draft by mutableStateOf(""); private set
    var attachments by mutableStateOf(emptyList<JSONObject>())
    var parkedAttachments by mutableStateOf(emptyMap<String, List<JSONObject>>())
    /**
     * A plain map rather than snapshot state, so the UI learns of upload changes only through
     * `uploading`, which `uploadFinished` recomputes from it.
     */
    val activeUploads = mutableMapOf<String, ComposerUpload>()
    /**
     * Incremented on every selection and every composer clear, and recorded in `ComposerUpload`. A
     * batch that finishes later can compare epochs to tell whether the composer it started for
     * still exists.
     */
    var composerEpoch by mutableIntStateOf(0); private set
    var composerNote by mutableStateOf("")
    var queue by mutableStateOf(emptyList<QueuedMessage>()); private set
    /**
     * Only the open conversation's first queued entry; with no conversation open (blank id) this
     * is always null.
     */
    val queued: QueuedMessage? get() = queue.firstOrNull { it.conversationId == id && id.isNotBlank() }
    val maxChars: Int get() = gateway.maxMessageChars
    var maxUploadMb by mutableIntStateOf(DEFAULT_MAX_UPLOAD_MB)
    var limitsLoaded by mutableStateOf(false)
    var limitsLoading by mutableStateOf(false)

    var working by mutableStateOf(false); private set
    var streaming by mutableStateOf(false); private set
    var cancelling by mutableStateOf(false); private set
    var mutating by mutableStateOf(false); private set
    var uploading by mutableStateOf(false); private set
    var loading by mutableStateOf(false); private set
    var loadingChat by mutableStateOf(false); private set
    var archived by mutableStateOf(false); private set
    var offsite by mutableStateOf<JSONObject?>(null); private set
    /**
     * Read-only applies only to an open conversation that is archived, offsite, or has an origin
     * other than "user"; a row without "origin" counts as "user".
     */
    val readOnly: Boolean get() = id.isNotBlank() && (archived || offsite != null || conversation?.str("origin", "user") != "user")
    var includeArchived by mutableStateOf(false); private set
    /**
     * `startTurn` snapshots this counter so that a failing send can tell whether the user has
     * since opened another conversation.
     */
    var selectionVersion by mutableIntStateOf(0); private set
    var browseReturn by mutableStateOf<AssistantBrowseReturn?>(null); private set
    var remoteTurn by mutableStateOf<TurnInfo?>(null); private set
    /**
     * True while this client holds the stream subscription of the open conversation's turn.
     */
    var live = false
    var subscription: Int? = null
    /**
     * Set on resume when the list is empty and not loading; `setForeground` then refreshes the
     * list and `refreshList` clears the flag.
     */
    var stale = false
    var turnUnsupported = false
    /** Turns that run without this client's stream, by conversation id, with their channel. */
    var headless = mapOf<String, Int?>(); private set
    /**
     * Incremented for each new turn, when `select` leaves a live turn, and in `close`. Stream
     * callbacks compare their own turn number against it, so events of an abandoned turn never
     * reach `onStreamEvent`.
     */
    var generation = 0; private set
    private val _foreground = MutableStateFlow(false)
    val foreground: StateFlow<Boolean> = _foreground
    /**
     * The foreground flag stays true while at least one owner is shown; adding the same owner
     * twice still counts once.
     */
    private val foregroundOwners = mutableSetOf<Any>()
    val connected: Boolean get() = gateway.session.value.let { it.phase == Phase.CONNECTED || it.isDemo }
    /**
     * Idle means no local turn, upload or mutation, no queued sends, and no turns running
     * elsewhere.
     */
    val idle: Boolean get() = !working && !uploading && !mutating && queue.isEmpty() && headless.isEmpty()

    // Composer drafts of the conversations not open now, by conversation id ("" = a new one).
    private var drafts = mapOf<String, AssistantDraft>()
    // Queued sends that did not fit the saved budget; after recreation they are named as not sent.
    val followupIdsToSave: List<String>
        get() = (queue - withinSavedBudget(queue) { it.text }.toSet()).map { it.conversationId }
    /**
     * The open composer is added under the current id, replacing any stored draft for it, and
     * empty drafts are left out.
     */
    val draftsToSave: List<AssistantDraft>
        get() = (drafts + (id to AssistantDraft(id, draft, attachments))).values.filterNot { it.empty }

    init {
        scope.launch { gateway.changes.collect(AssistantEventCollector(this@AssistantState)) }
        // The session collector gets a fresh `BooleanRef` for its own flag each time a state is
        // built.
        scope.launch { gateway.session.collect(AssistantSessionCollector(this@AssistantState, Ref.BooleanRef())) }
        // Config answers are observed only with a shared effort state; without one, `awaitLimits`
        // fetches the limits itself.
        sharedEffort?.let { effortState -> scope.launch { effortState.observeConfigAnswers(this@AssistantState) } }
    }

    // Conversation list and selection.

    fun showArchived(value: Boolean) {
        // Returning on an unchanged value avoids a redundant list call.
        if (includeArchived == value) return
        includeArchived = value
        scope.launch { refreshList() }
    }

    fun select(row: JSONObject?) {
        // The current composer is stored under the current id before it changes; a new, unsaved
        // conversation is stored under "".
        drafts = drafts + (id to AssistantDraft(id, draft, attachments))
        // A reply still streaming goes on without this screen; its end refreshes the list.
        if (live) {
            // The handle moves into `headless` so it can be released when that turn ends.
            // Incrementing `generation` makes the stream callback send its final event to
            // `endHeadless` instead of `onStreamEvent`.
            if (id.isNotBlank()) headless = headless + (id to subscription)
            subscription = null
            live = false
            generation += 1
        }
        id = row?.str("id").orEmpty()
        conversation = row
        archived = (row?.optLong("archived_ts") ?: 0L) > 0L
        offsite = row?.optJSONObject("offsite")
        browseReturn = row?.let(AssistantBrowseReturn::from)
        messages = emptyList(); changes = emptyList(); requests = emptyList()
        error = ""; text = ""; tools = emptyMap(); effort = ""; notice = ""
        remoteTurn = null
        // If the newly opened conversation has a turn running elsewhere, it starts as working, so
        // `send` queues instead of starting a turn.
        working = headless.containsKey(id)
        val saved = drafts[id]
        draft = saved?.text.orEmpty()
        // Attachments from uploads that finished after the user left this conversation are
        // appended to its saved draft's, then removed from the parked map.
        attachments = saved?.attachments.orEmpty() + parkedAttachments[id].orEmpty()
        parkedAttachments = parkedAttachments - id
        composerEpoch += 1
        selectionVersion += 1
        if (id.isNotBlank()) {
            // Only an existing conversation loads; `refreshChat` clears this flag when it finishes
            // for the same id.
            loadingChat = true
            scope.launch { refreshChat() }
        }
    }

    fun beginBrowsing(row: JSONObject?) { browseReturn = row?.let(AssistantBrowseReturn::from) }

    fun leave() { if (!working) select(null) }

    suspend fun refreshList() {
        stale = false
        // The spinner shows only while the list is empty; later refreshes keep the old rows
        // visible.
        loading = conversations.isEmpty()
        try {
            val data = JSONObject().put("include_archived", includeArchived)
            subjectId?.let { data.put("subject_id", it) }
            val answer = gateway.call("chat/conversations", data)
            // The answer may be a bare array or an object with "conversations"; anything else
            // gives an empty list.
            conversations = (answer as? JSONArray ?: (answer as? JSONObject)?.optJSONArray("conversations") ?: JSONArray()).objects()
            // The open conversation's row is replaced by the fresh one, so its archive and offsite
            // state follow the server.
            conversations.firstOrNull { it.str("id") == id }?.let { row ->
                conversation = row
                archived = row.optLong("archived_ts") > 0L
                offsite = row.optJSONObject("offsite")
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            // Cancellation is rethrown so that the coroutine ends normally instead of showing up
            // as a list error.
            throw e
        } catch (e: Exception) {
            setListNote(e.plainError("Could not load the conversations."))
        } finally {
            loading = false
        }
    }

    suspend fun refreshChat() {
        val chatId = id
        if (chatId.isBlank()) return
        try {
            val answer = gateway.call("chat/messages", jsonOf("conversation_id" to chatId, "limit" to 200)) as? JSONObject ?: JSONObject()
            // A failed access-request call is ignored and leaves no requests.
            val asked = runCatching { gateway.call("entity_access/requests", jsonOf("conversation_id" to chatId)) as? JSONObject }.getOrNull()
            // If another conversation was opened during the two calls, their results are
            // discarded.
            if (chatId != id) return
            messages = answer.arr("messages").objects()
            changes = answer.arr("changesets").objects()
            // A request without a status counts as pending.
            requests = (asked?.arr("requests") ?: JSONArray()).objects().filter { it.str("status", "pending") == "pending" }
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            if (chatId == id) error = e.plainError("Could not load this conversation.")
        } finally {
            if (chatId == id) loadingChat = false
        }
    }

    fun resync() { scope.launch { refreshList(); refreshChat() } }

    fun retry() {
        error = ""
        val last = messages.lastOrNull()
        val asked = messages.lastOrNull { it.str("role") == "user" }
        // A failed reply is asked again with the grower's last message.
        if (last != null && last.str("turn_status") == "failed" && asked != null && !working && !readOnly) {
            startTurn(asked.str("content"), asked.arr("attachments").objects())
        } else scope.launch { if (id.isBlank()) refreshList() else refreshChat() }
    }

    // Composer.

    fun updateDraft(value: String) { draft = value }

    /**
     * The private setter of `error` already has the JVM name `setError`, so this function needs
     * another JVM name to avoid a clash; the same holds for `setListNote` below.
     */
    @JvmName("showError")
    fun setError(message: String) { error = message }

    @JvmName("showListNote")
    fun setListNote(message: String) { listNote = message }

    fun noteNotSent(message: String) { droppedFollowupNotes = droppedFollowupNotes + message }

    fun noteDroppedFollowups(ids: List<String>) {
        if (ids.isEmpty()) return
        // The wording follows the count; three ids give "3 queued messages were too long…".
        noteNotSent(
            if (ids.size == 1) "A queued message was too long to keep while the app was closed and was not sent."
            else "${ids.size} queued messages were too long to keep while the app was closed and were not sent.",
        )
    }

    /**
     * Clears the list note along with the not-sent notices.
     */
    fun dismissNotSent() { listNote = ""; droppedFollowupNotes = emptyList() }

    /** Queued sends saved before recreation go back into their conversation's draft with a note. */
    fun restoreQueue(items: List<QueuedMessage>) {
        items.forEach { item ->
            val old = if (item.conversationId == id) AssistantDraft(id, draft, attachments) else drafts[item.conversationId]
            // A non-blank existing draft comes first and the queued text second, separated by a
            // blank line, with attachments concatenated in the same order; for example, "hi" and
            // "more" become "hi\n\nmore".
            val merged = AssistantDraft(item.conversationId, listOfNotNull(old?.text?.ifBlank { null }, item.text).joinToString("\n\n"), old?.attachments.orEmpty() + item.attachments)
            if (item.conversationId == id) { draft = merged.text; attachments = merged.attachments } else drafts = drafts + (item.conversationId to merged)
            noteNotSent(item.note)
        }
    }

    fun restoreDrafts(rows: List<AssistantDraft>) {
        rows.forEach { row ->
            if (row.conversationId == id) { draft = row.text; attachments = row.attachments }
            else drafts = drafts + (row.conversationId to row)
        }
    }

    fun send() {
        val body = draft
        val files = attachments
        if (working) {
            // While a reply runs, `send` can only queue, and `assistantCanQueue` decides whether
            // it may; the timestamp is later checked by `dropExpiredQueue`.
            if (!assistantCanQueue(body, files.size, maxChars, uploading, working, id, queued != null)) return
            queue = queue + QueuedMessage(id, body, files, System.currentTimeMillis())
            clearComposer()
            return
        }
        // Without a running reply, the presentation check and read-only state can both block the
        // send; a blocked send keeps the composer untouched.
        if (!assistantSendPresentation(body, files.size, maxChars, uploading, false, id, mutating, cancelling).enabled || readOnly) return
        // The composer is cleared before the turn starts; if sending fails, `startTurn` puts the
        // text back.
        clearComposer()
        startTurn(body, files)
    }

    private fun clearComposer() {
        draft = ""
        attachments = emptyList()
        composerEpoch += 1
    }

    fun editQueued() {
        val item = queued ?: return
        queue = queue - item
        // The queued text goes before the current draft and blank parts are dropped; queued
        // attachments also come first.
        draft = listOf(item.text, draft).filter { it.isNotBlank() }.joinToString("\n\n")
        attachments = item.attachments + attachments
    }

    /** Drops queued sends that waited too long; each becomes a not-sent notice. */
    fun dropExpiredQueue(nowMs: Long = System.currentTimeMillis()) {
        val expired = queue.filter { waitExpired(it.queuedMs, nowMs) }
        if (expired.isEmpty()) return
        queue = queue - expired.toSet()
        // The notice quotes at most the first 60 characters of the dropped text.
        expired.forEach { noteNotSent("Not sent after waiting 30 minutes: “${it.text.take(60)}”") }
    }

    fun hasAnyWaiting(): Boolean = queue.isNotEmpty() || headless.isNotEmpty()

    /** Sends the open conversation's queued message once its reply has ended. */
    fun drainFollowup() {
        dropExpiredQueue()
        // Nothing is sent while a turn, upload or mutation is running; the queued entry stays
        // until a later call.
        if (working || uploading || mutating) return
        val item = queued ?: return
        queue = queue - item
        startTurn(item.text, item.attachments)
    }

    private fun startTurn(body: String, files: List<JSONObject>) {
        val chatId = id
        // This turn's number, compared with `generation` by every callback and by the failure
        // path.
        val turn = ++generation
        val selected = selectionVersion
        val message = composedText(body, files)
        working = true; streaming = true; error = ""; text = ""; tools = emptyMap(); effort = ""; notice = ""
        // The user's message is shown at once with a timestamp in seconds, and it is removed again
        // if the stream cannot be opened.
        messages = messages + jsonOf("role" to "user", "content" to message, "attachments" to JSONArray(files), "ts" to System.currentTimeMillis() / 1000)
        val data = JSONObject().put("text", message)
            .put("attachment_ids", JSONArray(files.map { it.str("attachment_id", it.str("id")) }))
        if (chatId.isNotBlank()) data.put("conversation_id", chatId)
        subjectId?.let { data.put("subject_id", it) }
        scope.launch {
            try {
                var turnChat = chatId
                val handle = gateway.stream(data) { event ->
                    scope.launch {
                        // A new conversation takes its id from the first event that carries one,
                        // so a later terminal event can still find it in `headless`.
                        if (turnChat.isBlank()) turnChat = event.str("conversation_id")
                        if (turn == generation) onStreamEvent(turn, event)
                        else if (event.str("type") in setOf("complete", "done", "error") && turnChat in headless) endHeadless(turnChat, "", persist = false)
                    }
                }
                // The handle is kept only if this turn is still current and running; otherwise it
                // is released at once, for example after the user switched away while the stream
                // was opening.
                if (turn == generation && working) { subscription = handle; live = true }
                else runCatching { gateway.unsubscribe(handle) }
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failure of a superseded turn changes nothing.
                if (turn != generation) return@launch
                // Another conversation is open now; its messages and error stay as they are.
                if (selected != selectionVersion) { streaming = false; return@launch }
                working = false; streaming = false
                messages = messages.dropLast(1)
                // The grower's words go back into the composer so nothing is lost.
                if (draft.isBlank() && attachments.isEmpty() && id == chatId) { draft = body; attachments = files }
                error = e.plainError("The message could not be sent.")
            }
        }
    }

    private suspend fun onStreamEvent(turn: Int, event: JSONObject) {
        when (event.str("type")) {
            "started" -> {
                val started = event.str("conversation_id")
                // A new conversation adopts its id and gets a provisional row titled with the
                // first 44 characters of the last message. Its origin is "user", so it is not
                // read-only, and the "" draft is removed.
                if (id.isBlank() && started.isNotBlank()) {
                    id = started
                    conversation = jsonOf("id" to started, "title" to messages.lastOrNull()?.str("content").orEmpty().take(44), "origin" to "user")
                    drafts = drafts - ""
                }
            }
            "effort" -> effort = listOf("${effortWord(event.str("level"))} effort", event.str("reason")).filter { it.isNotBlank() }.joinToString(" · ")
            "tool" -> tools = tools + (event.str("id", event.str("name")) to event)
            "delta" -> text += event.str("text")
            "changes" -> event.optJSONObject("changeset")?.let { set -> changes = changes.filterNot { it.str("id") == set.str("id") } + set }
            "notice" -> notice = event.str("message", event.str("text"))
            "error" -> endTurn(turn, event.str("message", "The reply could not be finished."))
            "complete", "done" -> endTurn(turn, "")
        }
    }

    private suspend fun endTurn(turn: Int, failure: String) {
        // A turn can end only once, whether by error, completion or cancel.
        if (!working) return
        working = false; streaming = false; live = false
        val old = subscription
        subscription = null
        if (failure.isNotBlank()) error = failure
        finish(old, turn)
    }

    fun cancel() {
        val chatId = id
        // Needs an open conversation, and only one cancel runs at a time.
        if (chatId.isBlank() || cancelling) return
        cancelling = true
        scope.launch {
            try {
                stopReply(chatId)
            } finally {
                cancelling = false
            }
        }
    }

    /** Asks the server to stop the running reply of [chatId] and ends the turn; a failure becomes the error. */
    private suspend fun stopReply(chatId: String) {
        try {
            gateway.call("chat/cancel", jsonOf("conversation_id" to chatId))
            // The turn ends only if the conversation is still open, using the current generation.
            if (chatId == id) endTurn(generation, "")
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            error = e.plainError("Could not stop the reply.")
        }
    }

    /** Stops the running reply, then sends what the composer holds. */
    fun stopAndSend() {
        val chatId = id
        // Uses `mutating` as its guard, so archive and similar actions stay blocked while it runs.
        if (chatId.isBlank() || mutating) return
        mutating = true
        scope.launch {
            try {
                stopReply(chatId)
            } finally {
                mutating = false
            }
            // After the stop, and only if the same conversation is open and no longer working, the
            // queued message is pulled into the composer and sent with it; if the stop failed,
            // `working` stays set and nothing is sent.
            if (chatId == id && !working) {
                editQueued()
                send()
            }
        }
    }

    // Uploads.

    fun upload(block: suspend () -> JSONObject) = uploadBatch(listOf(block))

    fun uploadBatch(blocks: List<suspend () -> JSONObject>) {
        if (blocks.isEmpty()) return
        // The batch records the conversation and composer epoch it was started for.
        val owner = ComposerUpload(id, composerEpoch)
        // One entry per conversation, so a newer batch replaces an older batch's owner.
        activeUploads[id] = owner
        uploading = true
        scope.launch { uploadBatch(blocks, owner) }
    }

    /**
     * `uploading` follows whether the open conversation still has an active batch; a queued send
     * may then go out.
     */
    fun uploadFinished() { uploading = activeUploads.containsKey(id); drainFollowup() }

    /** Waits (at most LIMITS_AWAIT_MS) until the server's upload limits are known. */
    suspend fun awaitLimits() {
        if (limitsLoaded) return
        // With a shared effort state, the limits arrive through its config answers, so no fetch
        // starts here.
        if (sharedEffort == null && !limitsLoading) fetchLimits()
        // Returns after the timeout even if nothing loaded, leaving `maxUploadMb` at its previous
        // value, initially `DEFAULT_MAX_UPLOAD_MB`.
        withTimeoutOrNull(LIMITS_AWAIT_MS) { snapshotFlow { limitsLoaded }.first(Boolean::passThrough) }
    }

    fun fetchLimits() {
        if (limitsLoading) return
        limitsLoading = true
        scope.launch {
            try {
                // Each attempt first waits its listed delay; a failed or non-object answer moves
                // on to the next delay, and if every attempt fails, `limitsLoaded` stays false.
                for (wait in LIMITS_RETRY_MS) {
                    delay(wait)
                    val config = runCatching { gateway.call("config/get_ai") as? JSONObject }.getOrNull() ?: continue
                    maxUploadMb = UploadLimits.uploadMb(config)
                    limitsLoaded = true
                    break
                }
            } finally {
                limitsLoading = false
            }
        }
    }

    // Actions on the open conversation.

    fun toggleArchive() = archive(!archived)

    /**
     * Local state changes only after the call succeeds; "archived_ts" becomes the current time in
     * seconds, or 0 when unarchiving.
     */
    fun archive(value: Boolean) = mutate("Could not change the archive state.") {
        gateway.call("chat/archive", jsonOf("conversation_id" to id, "archived" to value))
        archived = value
        conversation = (conversation ?: jsonOf("id" to id)).put("archived_ts", if (value) System.currentTimeMillis() / 1000 else 0L)
        refreshList()
    }

    fun permission(row: JSONObject, decision: String) = mutate("Could not answer the access request.") {
        gateway.call("entity_access/resolve", jsonOf("id" to row.str("id"), "decision" to decision))
        // The answered request is removed locally without reloading.
        requests = requests.filterNot { it.str("id") == row.str("id") }
    }

    fun changeSet(change: JSONObject, action: String) = mutate("Could not ${action} the change.") {
        // The action string chooses both the command and the error text; the id falls back to
        // "changeset_id".
        gateway.call("changes/$action", jsonOf("id" to change.str("id", change.str("changeset_id"))))
        refreshChat()
    }

    fun restoreOffsite() = mutate("Could not load the conversation back.") {
        gateway.call("offsite/restore", jsonOf("conversation_id" to id))
        offsite = null
        refreshList()
        refreshChat()
    }

    private fun mutate(failure: String, block: suspend () -> Unit) {
        // With no open conversation, or while another action runs, the call is silently ignored.
        if (mutating || id.isBlank()) return
        mutating = true
        scope.launch {
            try {
                block()
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                error = e.plainError(failure)
            } finally {
                mutating = false
            }
        }
    }

    // Turns run by others (schedules, reviews, another device).

    fun observeTurn(turn: TurnInfo) {
        if (turn.running) {
            // Turns run elsewhere are recorded without a handle, since this client holds no stream
            // for them.
            if (turn.conversationId !in headless) headless = headless + (turn.conversationId to null)
            // The open conversation shows the remote turn and blocks sending unless this client is
            // streaming it itself.
            if (turn.conversationId == id && !live) { remoteTurn = turn; working = true; streaming = false }
        } else if (turn.conversationId in headless) {
            // A stopped turn ends only if it was being tracked.
            endHeadless(turn.conversationId, "")
        }
    }

    fun endHeadless(conversationId: String, message: String, persist: Boolean = true) {
        val handle = headless[conversationId]
        headless = headless - conversationId
        // Screen state changes only when that conversation is open and not streamed locally; a
        // message becomes the error only when `persist` is set.
        if (conversationId == id && !live) {
            working = false; remoteTurn = null
            if (persist && message.isNotBlank()) error = message
        }
        // The handle may be null for turns that were only observed.
        scope.launch { endHeadlessSubscription(handle, conversationId) }
    }

    // Lifecycle.

    fun setForeground(owner: Any, shown: Boolean) {
        if (shown) foregroundOwners += owner else foregroundOwners -= owner
        _foreground.value = foregroundOwners.isNotEmpty()
        // A list refresh deferred by `stale` runs when the screen is shown again.
        if (_foreground.value && stale) scope.launch { refreshList() }
    }

    fun onLifecycleResumed(closeAfterEffort: Boolean, browse: AssistantBrowseReturn?, effortState: AssistantEffortState) {
        effortState.setVisible(this, true)
        // Marks the list stale so that the `setForeground` call on the next line loads it.
        if (conversations.isEmpty() && !loading) stale = true
        setForeground(this, true)
        // A conversation browsed before recreation opens again when nothing else is open.
        if (closeAfterEffort && browse != null && id.isBlank()) browse.row()?.let(::select)
    }

    fun close() {
        // Incrementing `generation` stops pending callbacks from applying events before every held
        // handle is released.
        generation += 1
        scope.launch { unsubscribeHandles(listOfNotNull(subscription) + headless.values.filterNotNull()) }
    }
}
