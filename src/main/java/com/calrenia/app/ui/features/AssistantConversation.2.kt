package com.calrenia.app.ui.features

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSavedStateRegistryOwner
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.calrenia.app.data.GardenStore
import com.calrenia.app.data.Gateway
import com.calrenia.app.ui.LogoMark
import com.calrenia.app.ui.jsonOf
import com.calrenia.app.ui.str
import com.calrenia.app.ui.theme.RgColors
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

@Composable
fun AssistantScreen(
    gateway: Gateway,
    plantId: String? = null,
    store: GardenStore? = null,
    onBack: (() -> Unit)? = null,
    closeAfterEffort: Boolean = false,
) {
    // History starts open in closeAfterEffort mode. Changing the gateway, plant or mode resets it.
    var historyOpen by remember(gateway, plantId, closeAfterEffort) { mutableStateOf(closeAfterEffort) }
    // Saved snapshot of the browsing position, selection and unsent queue.
    // It survives recreation and is mirrored from the live state below.
    var savedBrowse by rememberSaveable { mutableStateOf("") }
    var savedSel by rememberSaveable { mutableStateOf("") }
    var savedSelTitle by rememberSaveable { mutableStateOf("") }
    var savedArchivedOrigin by rememberSaveable { mutableStateOf("user") }
    var savedArchivedTs by rememberSaveable { mutableLongStateOf(0L) }
    var savedIncludeArchived by rememberSaveable { mutableStateOf(false) }
    var savedUserId by rememberSaveable { mutableStateOf("") }
    var savedQueueIds by rememberSaveable { mutableStateOf(emptyList<String>()) }
    var savedQueueTexts by rememberSaveable { mutableStateOf(emptyList<String>()) }
    var savedQueueFiles by rememberSaveable { mutableStateOf(emptyList<String>()) }
    var savedQueueTimes by rememberSaveable { mutableStateOf(emptyList<Long>()) }
    var savedQueueNotes by rememberSaveable { mutableStateOf(emptyList<String>()) }
    var savedFollowupIds by rememberSaveable { mutableStateOf(emptyList<String>()) }
    val effortState = LocalAssistantEffortState.current
    val model = rememberAssistantViewModel(gateway, plantId, effortState)
    val state = model.state
    val effortStore = model.effortState
    val parentRegistry = LocalSavedStateRegistryOwner.current.savedStateRegistry
    // With no provider in the tree, a registry is created here and attached to the activity's
    // saved-state registry once per parent registry.
    val draftRegistry = LocalAssistantDraftRegistry.current
        ?: remember(parentRegistry) {
            AssistantDraftProviders().also { ActivityAssistantDraftRegistry.attach(parentRegistry, it) }
        }
    // This binds the draft registry during composition, once per model and registry pair.
    remember(model, draftRegistry) {
        model.bindDraftRegistry(draftRegistry)
        model
    }

    // A saved value from another account is never restored.
    val pendingBrowse = remember(model) {
        when {
            model.restored || savedForOtherUser(savedUserId, gateway.session.value.userId) ->
                null
            else -> AssistantBrowseReturn.decode(savedBrowse)
        }
    }

    // The saved fields are applied once per new model. Setting restored afterwards stops a
    // surviving model from having its live state overwritten again.
    remember(model) {
        when {
            // The saved state belongs to another account: history goes back to its default and the
            // saved browse position is cleared, while the selection and queue are ignored.
            !model.restored && savedForOtherUser(savedUserId, gateway.session.value.userId) -> {
                historyOpen = closeAfterEffort
                savedBrowse = ""
            }
            !model.restored -> {
                state.showArchived(savedIncludeArchived)
                if (savedSel.isNotBlank()) {
                    state.select(
                        jsonOf(
                            "id" to savedSel,
                            "title" to savedSelTitle,
                            "origin" to savedArchivedOrigin,
                            "archived_ts" to savedArchivedTs,
                        ),
                    )
                }
                state.restoreQueue(
                    restoredQueue(
                        savedQueueIds,
                        savedQueueTexts,
                        savedQueueFiles,
                        savedQueueTimes,
                        savedQueueNotes,
                    ),
                )
                state.noteDroppedFollowups(savedFollowupIds)
            }
        }
        model.restored = true
        model
    }

    val currentBrowse = state.browseReturn?.encode().orEmpty()
    val conversation = state.conversation
    val currentSel = conversation?.str("id").orEmpty()
    val currentSelTitle = conversation?.str("title").orEmpty()
    val currentArchivedOrigin = conversation?.str("origin", "user") ?: "user"
    val currentArchivedTs = conversation?.optLong("archived_ts", 0L) ?: 0L
    val currentIncludeArchived = state.includeArchived
    val pendingQueue = state.queue
    // The queue is trimmed by text size before saving. The five lists below are parallel, so index
    // i of each describes the same queued item, and restoredQueue relies on that alignment.
    val savedPendingQueue = pendingQueue.withinSavedBudget { it.text }
    val currentQueueIds = savedPendingQueue.map { it.conversationId }
    val currentQueueTexts = savedPendingQueue.map { it.text }
    val currentQueueFiles = savedPendingQueue.map { encodeComposerFiles(it.attachments) }
    val currentQueueTimes = savedPendingQueue.map { it.queuedMs }
    val currentQueueNotes = savedPendingQueue.map { it.note }
    val currentFollowupIds = state.followupIdsToSave
    // This runs after each committed composition, so the saved fields hold the values from the
    // latest composition. The user id is read fresh so the restore can detect an account change.
    SideEffect {
        // Mirror the live state into the saved fields after every composition.
        savedBrowse = currentBrowse
        savedSel = currentSel
        savedSelTitle = currentSelTitle
        savedArchivedOrigin = currentArchivedOrigin
        savedArchivedTs = currentArchivedTs
        savedIncludeArchived = currentIncludeArchived
        savedUserId = gateway.session.value.userId
        savedQueueIds = currentQueueIds
        savedQueueTexts = currentQueueTexts
        savedQueueFiles = currentQueueFiles
        savedQueueTimes = currentQueueTimes
        savedQueueNotes = currentQueueNotes
        savedFollowupIds = currentFollowupIds
    }
    DisposableEffect(model) {
        model.attach()
        onDispose { model.detach() }
    }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The observer is re-registered when the lifecycle or state changes. Each resume passes the
    // browse return computed for this model.
    DisposableEffect(lifecycle, state) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                state.onLifecycleResumed(closeAfterEffort, pendingBrowse, effortStore)
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    val session by gateway.session.collectAsState()
    val isArchiveLifecycleRuntime = archiveRestoreSupported(session.version, session.isDemo)
    val scopedSubjects = store?.subjects?.collectAsState()
    // This is null when there is no plant, no store, no matching subject, or the subject's name is
    // blank.
    val plantName = if (plantId == null || scopedSubjects == null) null
        else scopedSubjects.value.firstOrNull { it.id == plantId }?.name?.ifBlank { null }
    val context = LocalContext.current
    val keyboard = LocalSoftwareKeyboardController.current
    val focus = remember { FocusRequester() }
    val scope = rememberCoroutineScope()
    var operatorConversation by rememberSaveable { mutableStateOf("") }
    var pendingSave by rememberSaveable { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }

    // pendingSave is saveable so the URL survives recreation while the document picker is open. It
    // is cleared before the checks, so a cancelled pick leaves nothing stale behind.
    val saveLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("*/*")) { uri ->
        val url = pendingSave
        pendingSave = ""
        if (uri == null || url.isBlank()) return@rememberLauncherForActivityResult
        scope.launch {
            saving = true
            try {
                saveAssistantMedia(context, gateway, state, url, uri)
            } finally {
                saving = false
            }
        }
    }

    var confirmArchive by remember { mutableStateOf(false) }
    var archiving by remember { mutableStateOf(true) }
    var focusNew by remember { mutableIntStateOf(0) }
    val listState = rememberLazyListState()
    var sent by remember { mutableIntStateOf(0) }
    var sentSelection by remember { mutableIntStateOf(-1) }
    var followedSent by remember { mutableIntStateOf(0) }
    var dragVersion by remember { mutableIntStateOf(0) }
    val userDragging by listState.interactionSource.collectIsDraggedAsState()
    // Every drag start bumps dragVersion and marks pending sends as followed, so a follow that is
    // waiting aborts instead of pulling the list away from the user.
    LaunchedEffect(listState) {
        listState.interactionSource.interactions.collect {
            if (it is DragInteraction.Start) {
                dragVersion += 1
                followedSent = sent
            }
        }
    }
    val viewportHeight by remember {
        derivedStateOf { listState.layoutInfo.viewportSize.height }
    }
    val nearBottom by remember {
        derivedStateOf {
            val info = listState.layoutInfo
            (info.visibleItemsInfo.lastOrNull()?.index ?: 0) >= info.totalItemsCount - 3
        }
    }
    var scrolledSelection by remember { mutableIntStateOf(-1) }
    val isEmptyConversation = !state.loadingChat && state.messages.isEmpty() &&
        !state.working && state.offsite == null && state.error.isBlank() &&
        state.id.isNotBlank()
    // This must count exactly the rows emitted by the LazyColumn below, one per conditional row.
    // The scroll effects wait for totalItemsCount to reach it, and a higher count would keep them
    // suspended.
    val conversationItems = state.messages.size + state.changes.size +
        state.requests.size + (if (state.loadingChat && state.messages.isEmpty()) 1 else 0) +
        (if (state.error.isNotBlank()) 1 else 0) + (if (isEmptyConversation) 1 else 0) +
        (if (state.offsite != null) 1 else 0) + (if (saving) 1 else 0) +
        (if (state.working || state.text.isNotBlank()) 1 else 0)
    // Jump to the opening position once per selection, after the list has measured its items.
    LaunchedEffect(state.id, state.selectionVersion, state.loadingChat, conversationItems, historyOpen) {
        if (historyOpen || state.id.isBlank() || state.loadingChat ||
            scrolledSelection == state.selectionVersion || conversationItems == 0
        ) return@LaunchedEffect
        snapshotFlow { listState.layoutInfo.totalItemsCount }.first { it >= conversationItems }
        // Only the error and offsite rows can come before a non-empty message list. The loading
        // and empty rows appear only when there are no messages.
        val ahead = (if (state.error.isNotBlank()) 1 else 0) + (if (state.offsite != null) 1 else 0)
        listState.scrollToItem(
            assistantOpeningScrollTarget(
                state.messages,
                ahead,
                conversationItems,
                state.working || state.text.isNotBlank(),
            ),
        )
        // Record that this selection has been positioned, so later recompositions do not jump back
        // to the opening position.
        scrolledSelection = state.selectionVersion
    }
    // Follow new content: always after the user sends, otherwise only while already near the bottom.
    // A drag by the user cancels the follow.
    LaunchedEffect(
        state.messages.size, state.text, state.working, sent, historyOpen,
        state.selectionVersion, conversationItems, viewportHeight,
    ) {
        // A drag in progress cancels any pending send-follow by marking the current sends as
        // followed.
        if (userDragging) {
            followedSent = sent
            return@LaunchedEffect
        }
        // These values are read before the suspending wait below, so a change during the wait can
        // be detected afterwards.
        val sentNow = sent
        val selection = state.selectionVersion
        val drag = dragVersion
        // Follow a send only if the send counter has moved past the last followed value and the
        // send happened in the selection shown now. For example, with sent = 3, followedSent = 2
        // and the same selection, the list scrolls; with sent = 3 and followedSent = 3 it does
        // not.
        val followSend = sentNow > followedSent && sentSelection == selection
        // A send made in another selection is marked as followed, so it cannot force a scroll in
        // this conversation.
        if (sentSelection != selection) followedSent = sentNow
        if (historyOpen || conversationItems == 0 ||
            (!followSend && (scrolledSelection != selection || !nearBottom))
        ) return@LaunchedEffect
        val messages = state.messages
        val ahead = (if (state.error.isNotBlank()) 1 else 0) + (if (state.offsite != null) 1 else 0)
        val turn = state.working || state.text.isNotBlank()
        // Wait until the list has laid out at least the counted rows. The measured count may be
        // larger, and the target is computed from it.
        val measuredItems = snapshotFlow { listState.layoutInfo.totalItemsCount }
            .first { it >= conversationItems }
        // The wait can suspend across several frames, so check everything again. Give up if the
        // selection changed, a drag started or happened, or another run of this effect already
        // followed this send.
        if (historyOpen || state.selectionVersion != selection || userDragging || dragVersion != drag ||
            (followSend && followedSent >= sentNow)
        ) return@LaunchedEffect
        listState.animateScrollToItem(assistantOpeningScrollTarget(messages, ahead, measuredItems, turn))
        if (followSend) followedSent = sentNow
    }
    // The operator screen replaces this whole screen. Nothing declared after this return,
    // including the focus effect and back handlers, is composed while it is shown.
    if (operatorConversation.isNotBlank()) {
        OperatorScreen(gateway, { operatorConversation = "" }, operatorConversation)
        return
    }
    LaunchedEffect(focusNew) {
        // A value of 0 means no focus has been requested yet. Each increment asks for focus once.
        if (focusNew <= 0) return@LaunchedEffect
        // Wait one frame so the composer is laid out before it takes focus.
        withFrameNanos {}
        // The state may have changed during the frame wait, so it is checked again.
        if (!historyOpen && !state.readOnly) {
            focus.requestFocus()
            keyboard?.show()
        }
    }
    // In closeAfterEffort mode, back from the chat goes to history and back from history leaves
    // the screen. Otherwise, back from history returns to the chat.
    if (closeAfterEffort) {
        if (!historyOpen) {
            BackHandler {
                keyboard?.hide()
                historyOpen = true
            }
        } else if (onBack != null) {
            BackHandler(onBack = onBack)
        }
    } else {
        if (historyOpen) BackHandler { historyOpen = false }
        else if (onBack != null) BackHandler(onBack = onBack)
    }

    val attach = rememberAssistantAttachmentPicker(gateway, state)

    val startTransaction = {
        state.select(null)
        historyOpen = false
        focusNew += 1
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(RgColors.bg)
            .imePadding(),
        Arrangement.Top,
        Alignment.Start,
    ) {
        AssistantChatHeader(
            state,
            historyOpen,
            plantName,
            closeAfterEffort,
            onBack,
            { keyboard?.hide(); historyOpen = !historyOpen },
            startTransaction,
            {
                // The direction is fixed when the button is tapped, so the dialog text matches the
                // action it confirms.
                archiving = !state.archived
                confirmArchive = true
            },
        )

        Box(Modifier.weight(1f).fillMaxWidth()) {
            if (historyOpen) {
                AssistantHistory(state) {
                    state.select(it)
                    historyOpen = false
                }
            } else if (state.messages.isEmpty() && !state.working && state.offsite == null &&
                state.id.isBlank() && state.error.isBlank()) {
                // Cold-open greeting.
                Column(
                    Modifier.fillMaxSize().padding(horizontal = 24.dp).testTag("assistant-empty"),
                    Arrangement.Center,
                    Alignment.CenterHorizontally,
                ) {
                    LogoMark(size = 56.dp)
                    Spacer(Modifier.height(18.dp))
                    Text(
                        when {
                            plantId == null -> "Let's grow together."
                            plantName != null -> "Let's talk about $plantName."
                            else -> "Let's talk about your plant."
                        },
                        color = RgColors.ink,
                        style = MaterialTheme.typography.headlineSmall,
                        textAlign = TextAlign.Center,
                    )
                }
            } else LazyColumn(
                Modifier.fillMaxSize(),
                listState,
                contentPadding = PaddingValues(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp),
            ) {
                // The spinner only shows before any message has arrived, matching its count in
                // conversationItems.
                if (state.loadingChat && state.messages.isEmpty()) item(key = "loading") {
                    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                }
                if (state.error.isNotBlank()) item(key = "error") {
                    AssistantErrorCard(state, context)
                }
                if (isEmptyConversation) item(key = "empty") {
                    Text("No messages yet.", color = RgColors.ink, style = MaterialTheme.typography.bodyMedium)
                }
                state.offsite?.let { ahead ->
                    item(key = "offsite") {
                        AssistantOffsiteCard(ahead, state, isArchiveLifecycleRuntime)
                    }
                }
                itemsIndexed(
                    state.messages,
                    key = { index, message -> assistantMessageKey(message, index) },
                ) { _, message ->
                    AssistantMessageBubble(
                        message,
                        gateway,
                        state,
                        saving = saving,
                        onSave = { url, name ->
                            pendingSave = url
                            saveLauncher.launch(name)
                        },
                        onOpenOperator = { operatorConversation = it },
                    )
                }
                if (saving) item {
                    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                }
                items(state.changes, key = { "change-" + it.str("id") }) { change ->
                    AssistantChangeCard(change, state)
                }
                items(state.requests, key = { "permission-" + it.str("id") }) { request ->
                    AssistantPermissionCard(request, state)
                }
                if (state.working || state.text.isNotBlank()) item(key = "turn") {
                    AssistantTurnStatus(gateway, state, onOpenOperator = { operatorConversation = it })
                }
            }
        }
        // Failures and undelivered follow-ups sit directly above the composer.
        AssistantNotSentNotices(state)

        DisposableEffect(Unit) { onDispose { } }

        if (!historyOpen && !state.readOnly) {
            AssistantComposer(
                gateway,
                state,
                effortStore,
                focus,
                state::updateDraft,
                attach,
                {
                    // Recording the selection lets the follow effect scroll only in the
                    // conversation where the message was sent.
                    state.send()
                    sentSelection = state.selectionVersion
                    sent += 1
                },
            )
        }
    }

    if (confirmArchive) {
        ConfirmAction(
            title = if (archiving) "Archive conversation?" else "Restore conversation?",
            body = if (archiving)
                "This conversation will leave your active list. Find it again with the Including archived filter. Its diary entries and changes stay available."
            else "This conversation will return to your active list.",
            action = if (archiving) "Archive" else "Restore",
            onDismiss = { confirmArchive = false },
            onConfirm = {
                confirmArchive = false
                state.toggleArchive()
                if (archiving) historyOpen = true
            },
        )
    }
}
