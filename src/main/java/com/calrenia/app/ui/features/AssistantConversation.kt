/*
 * Renders the assistant chat screen on top of an AssistantViewModel and its AssistantState. On the
 * first composition with a given view model it restores a saveable snapshot: selection, archived
 * filter, browse position, the unsent queue and dropped follow-ups. After every composition it
 * copies the live state back into that snapshot. The body shows one of three things: the
 * conversation history, a cold-open greeting, or a LazyColumn of messages, change sets, permission
 * requests and the live turn. Two scroll effects share counters for the first jump into each
 * selection and for following new content. The header, the not-sent notices and the composer all
 * write back into the same state.
 */
package com.calrenia.app.ui.features

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Archive
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Unarchive
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.calrenia.app.data.GardenStore
import com.calrenia.app.data.Gateway
import com.calrenia.app.ui.LogoMark
import com.calrenia.app.ui.SurfaceCard
import com.calrenia.app.ui.jsonOf
import com.calrenia.app.ui.str
import com.calrenia.app.ui.theme.RgColors
import com.calrenia.app.ui.theme.RgShapes
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Returns one view model per gateway and conversation id. With a store owner it comes from
 * viewModel(), using the key from AssistantViewModel.key, so the same pair gets back the stored
 * instance. Without an owner it is kept in composition instead. The effort state is passed to the
 * factory or constructor but is not part of either key, so a new effort state alone never replaces
 * an existing view model.
 */
@Composable
private fun rememberAssistantViewModel(
    gateway: Gateway,
    conversationId: String?,
    state: AssistantEffortState?,
): AssistantViewModel {
    val owner = LocalViewModelStoreOwner.current
    if (owner != null) {
        val vmKey = AssistantViewModel.key(gateway, conversationId)
        return viewModel<AssistantViewModel>(
            owner,
            vmKey,
            AssistantViewModel.factory(gateway, conversationId, state),
            if (owner is androidx.lifecycle.HasDefaultViewModelProviderFactory) {
                owner.defaultViewModelCreationExtras
            } else {
                androidx.lifecycle.viewmodel.CreationExtras.Empty
            },
        )
    }
    // No store owner: keep the view model in composition and dispose it when it leaves.
    val vm = androidx.compose.runtime.remember(gateway, conversationId) {
        AssistantViewModel(gateway, conversationId, state)
    }
    androidx.compose.runtime.DisposableEffect(vm) { AssistantViewModelDisposer(vm) }
    return vm
}

/**
 * Top-level assistant screen. plantId doubles as the conversation id given to the view model and
 * as the subject looked up in store for the plant name. closeAfterEffort opens the history list
 * first and changes what back does. While an operator job id is set, the whole screen is replaced
 * by OperatorScreen.
 */
@Composable
fun AssistantScreen(
    gateway: Gateway,
    plantId: String? = null,
    store: GardenStore? = null,
    onBack: (() -> Unit)? = null,
    closeAfterEffort: Boolean = false,
) {
    // Starts as closeAfterEffort, so a closeAfterEffort screen opens on the list. It is reset to
    // that value whenever gateway, plantId or closeAfterEffort change.
    var historyOpen by remember(gateway, plantId, closeAfterEffort) { mutableStateOf(closeAfterEffort) }
    // Saved snapshot of the browsing position, selection and unsent queue.
    // It survives recreation and is mirrored from the live state below.
    var savedBrowse by rememberSaveable { mutableStateOf("") }
    var savedSel by rememberSaveable { mutableStateOf("") }
    var savedSelTitle by rememberSaveable { mutableStateOf("") }
    // The defaults "user" and 0 match the fallbacks used when the live conversation is read below,
    // so an unselected state saves the same values as a fresh screen.
    var savedArchivedOrigin by rememberSaveable { mutableStateOf("user") }
    var savedArchivedTs by rememberSaveable { mutableLongStateOf(0L) }
    var savedIncludeArchived by rememberSaveable { mutableStateOf(false) }
    var savedUserId by rememberSaveable { mutableStateOf("") }
    // The queue is saved as five parallel lists, one per field. Their indexes line up because all
    // five are mapped from the same trimmed queue below, and restoredQueue receives them in that
    // same order.
    var savedQueueIds by rememberSaveable { mutableStateOf(emptyList<String>()) }
    var savedQueueTexts by rememberSaveable { mutableStateOf(emptyList<String>()) }
    var savedQueueFiles by rememberSaveable { mutableStateOf(emptyList<String>()) }
    var savedQueueTimes by rememberSaveable { mutableStateOf(emptyList<Long>()) }
    var savedQueueNotes by rememberSaveable { mutableStateOf(emptyList<String>()) }
    var savedFollowupIds by rememberSaveable { mutableStateOf(emptyList<String>()) }
    // May be null; it is passed unchanged to the view model.
    val effortState = LocalAssistantEffortState.current
    val model = rememberAssistantViewModel(gateway, plantId, effortState)
    val state = model.state
    val effortStore = model.effortState
    val parentRegistry = LocalSavedStateRegistryOwner.current.savedStateRegistry
    // A registry from the composition local wins. Otherwise one AssistantDraftProviders is created
    // per parent saved-state registry and attached to it through ActivityAssistantDraftRegistry.
    val draftRegistry = LocalAssistantDraftRegistry.current
        ?: remember(parentRegistry) {
            AssistantDraftProviders().also { ActivityAssistantDraftRegistry.attach(parentRegistry, it) }
        }
    // remember is used so bindDraftRegistry runs only when the model or registry changes, not on
    // every recomposition.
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

    // Runs once per model. For a snapshot from another user it only resets historyOpen and clears
    // savedBrowse; the other saved fields are overwritten by the mirror below after this
    // composition. Otherwise it reapplies the archived filter, the selection, the queue and the
    // dropped follow-ups. In every branch it then sets restored, so later compositions with this
    // model skip the whole block.
    remember(model) {
        when {
            !model.restored && savedForOtherUser(savedUserId, gateway.session.value.userId) -> {
                historyOpen = closeAfterEffort
                savedBrowse = ""
            }
            !model.restored -> {
                state.showArchived(savedIncludeArchived)
                // A blank saved id means nothing was selected, so no select call is made. The
                // rebuilt selection object carries only the id, title, origin and archived
                // timestamp.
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

    // Live values, read on every composition, that the SideEffect copies into the saved fields.
    // Missing origin and timestamp fall back to "user" and 0, the same values as the saved
    // defaults.
    val currentBrowse = state.browseReturn?.encode().orEmpty()
    val conversation = state.conversation
    val currentSel = conversation?.str("id").orEmpty()
    val currentSelTitle = conversation?.str("title").orEmpty()
    val currentArchivedOrigin = conversation?.str("origin", "user") ?: "user"
    val currentArchivedTs = conversation?.optLong("archived_ts", 0L) ?: 0L
    val currentIncludeArchived = state.includeArchived
    val pendingQueue = state.queue
    // Only the entries that withinSavedBudget keeps, measured by each entry's text, go into the
    // saved lists. Anything it leaves out is not part of the snapshot, so it cannot come back from
    // it.
    val savedPendingQueue = withinSavedBudget(pendingQueue) { it.text }
    val currentQueueIds = savedPendingQueue.map { it.conversationId }
    val currentQueueTexts = savedPendingQueue.map { it.text }
    // Attachments are saved as one string per entry through encodeComposerFiles.
    val currentQueueFiles = savedPendingQueue.map { encodeComposerFiles(it.attachments) }
    val currentQueueTimes = savedPendingQueue.map { it.queuedMs }
    val currentQueueNotes = savedPendingQueue.map { it.note }
    val currentFollowupIds = state.followupIdsToSave
    // SideEffect runs after every successful composition, so the snapshot trails the live state by
    // at most one composition. savedUserId is written together with the data, so the restore check
    // compares against the account that produced it.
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
    // Keyed on the model: attach runs when it enters composition, and AssistantDetacher is the
    // matching release when it leaves or the model changes.
    DisposableEffect(model) {
        model.attach()
        AssistantDetacher(model)
    }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Each ON_RESUME hands closeAfterEffort, pendingBrowse and effortStore to the state. The
    // effect restarts only when the lifecycle or state changes, so the observer keeps the values
    // captured when it was registered.
    DisposableEffect(lifecycle, state) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                state.onLifecycleResumed(closeAfterEffort, pendingBrowse, effortStore)
            }
        }
        lifecycle.addObserver(observer)
        ForegroundObserverDisposer(lifecycle, observer, closeAfterEffort, state, state, effortStore)
    }
    val session by gateway.session.collectAsState()
    // Recomputed from the session's version and demo flag whenever the session flow emits. It only
    // feeds the offsite card.
    val isArchiveLifecycleRuntime = archiveRestoreSupported(session.version, session.isDemo)
    val scopedSubjects = store?.subjects?.collectAsState()
    // Null when there is no plantId, no store, no subject with that id, or a blank name. For
    // example, a subject named "" with a matching id still gives null, so the greeting falls back
    // to "your plant".
    val plantName = if (plantId == null || scopedSubjects == null) null
        else scopedSubjects.value.firstOrNull { it.id == plantId }?.name?.ifBlank { null }
    val context = LocalContext.current
    val keyboard = LocalSoftwareKeyboardController.current
    val focus = remember { FocusRequester() }
    val scope = rememberCoroutineScope()
    // Saveable, so an open operator job survives recreation. The backing state itself is handed to
    // the turn item, which can set it.
    val operatorJob = rememberSaveable { mutableStateOf("") }
    var operatorJobId by operatorJob
    // Holds the media URL between launching the create-document picker and its result. It is
    // saveable, so it survives the activity being recreated while the picker is open.
    var pendingSave by rememberSaveable { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }

    // pendingSave is cleared before anything else, so every result consumes it. A cancelled picker
    // (null uri) or a missing URL stops there. saving shows a progress row and is passed to the
    // bubbles, and finally resets it even when the save throws.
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

    // Its initial value is never shown: the header's archive callback overwrites it from
    // state.archived before the dialog opens.
    var confirmArchive by remember { mutableStateOf(false) }
    var archiving by remember { mutableStateOf(true) }
    // A counter rather than a flag: each increment restarts the focus effect, even when focus was
    // requested before.
    var focusNew by remember { mutableIntStateOf(0) }
    val listState = rememberLazyListState()
    // sent counts sends, and followedSent is the sent count already scrolled to or given up on.
    // Both, plus dragVersion, are kept as state holders so DragInteractionCollector can be handed
    // them directly.
    val sentState = remember { mutableIntStateOf(0) }
    var sent by sentState
    // The selectionVersion at the last send; -1 until the first send.
    var sentSelection by remember { mutableIntStateOf(-1) }
    val followedSentState = remember { mutableIntStateOf(0) }
    var followedSent by followedSentState
    val dragVersionState = remember { mutableIntStateOf(0) }
    var dragVersion by dragVersionState
    val userDragging by listState.interactionSource.collectIsDraggedAsState()
    LaunchedEffect(listState) {
        listState.interactionSource.interactions.collect(DragInteractionCollector(dragVersionState, sentState, followedSentState))
    }
    val viewportHeight by remember {
        derivedStateOf { listState.layoutInfo.viewportSize.height }
    }
    // True when the last visible index is within three of the end. With 10 items, index 7 gives 7
    // >= 7, true, and index 6 gives false. With nothing visible the index defaults to 0, so an
    // empty list counts as near the bottom.
    val nearBottom by remember {
        derivedStateOf {
            val info = listState.layoutInfo
            (info.visibleItemsInfo.lastOrNull()?.index ?: 0) >= info.totalItemsCount - 3
        }
    }
    // The selectionVersion whose opening jump has finished; -1 before any.
    var scrolledSelection by remember { mutableIntStateOf(-1) }
    // A selected conversation that has finished loading with no messages, no live turn, no offsite
    // archive and no error.
    val isEmptyConversation = !state.loadingChat && state.messages.isEmpty() &&
        !state.working && state.offsite == null && state.error.isBlank() &&
        state.id.isNotBlank()
    // Must equal the number of items the LazyColumn below emits, because both scroll effects wait
    // until totalItemsCount reaches it. For example, 4 messages, 1 change, no requests, an error
    // and a live turn give 4 + 1 + 0 + 1 + 1 = 7.
    val conversationItems = state.messages.size + state.changes.size +
        state.requests.size + (if (state.loadingChat && state.messages.isEmpty()) 1 else 0) +
        (if (state.error.isNotBlank()) 1 else 0) + (if (isEmptyConversation) 1 else 0) +
        (if (state.offsite != null) 1 else 0) + (if (saving) 1 else 0) +
        (if (state.working || state.text.isNotBlank()) 1 else 0)
    // Jump to the opening position once per selection, after the list has measured its items.
    LaunchedEffect(state.id, state.selectionVersion, state.loadingChat, conversationItems, historyOpen) {
        // Skipped while the list is hidden, with no selection, during loading, when this selection
        // was already positioned, or when there is nothing to show.
        if (historyOpen || state.id.isBlank() || state.loadingChat ||
            scrolledSelection == state.selectionVersion || conversationItems == 0
        ) return@LaunchedEffect
        // Suspends until the list has measured at least the expected count, so the computed target
        // index exists.
        snapshotFlow { listState.layoutInfo.totalItemsCount }.first { it >= conversationItems }
        // Error and offsite items sit before the messages. Loading and empty items appear only
        // when there are no messages, so they are not counted.
        val ahead = (if (state.error.isNotBlank()) 1 else 0) + (if (state.offsite != null) 1 else 0)
        listState.scrollToItem(
            assistantOpeningScrollTarget(
                state.messages,
                ahead,
                conversationItems,
                state.working || state.text.isNotBlank(),
            ),
        )
        // Recorded only after the jump completes. If the effect restarts mid-wait, the jump is
        // retried, and until then the follow effect will not scroll for this selection.
        scrolledSelection = state.selectionVersion
    }
    // Follow new content: always after the user sends, otherwise only while already near the bottom.
    // A drag by the user cancels the follow.
    LaunchedEffect(
        state.messages.size, state.text, state.working, sent, historyOpen,
        state.selectionVersion, conversationItems, viewportHeight,
    ) {
        // A drag in progress drops any pending send-follow by marking the current send count as
        // followed.
        if (userDragging) {
            followedSent = sent
            return@LaunchedEffect
        }
        val sentNow = sent
        val selection = state.selectionVersion
        val drag = dragVersion
        // Only a send made in the current selection and not yet followed forces a scroll; a send
        // from an earlier selection is marked followed so it can never fire later.
        val followSend = sentNow > followedSent && sentSelection == selection
        if (sentSelection != selection) followedSent = sentNow
        // Without a send to follow, it scrolls only after the opening jump for this selection and
        // only while the user is already near the bottom.
        if (historyOpen || conversationItems == 0 ||
            (!followSend && (scrolledSelection != selection || !nearBottom))
        ) return@LaunchedEffect
        val messages = state.messages
        val ahead = (if (state.error.isNotBlank()) 1 else 0) + (if (state.offsite != null) 1 else 0)
        val turn = state.working || state.text.isNotBlank()
        // Waits for the list to catch up with the new content, then rechecks everything the wait
        // could have changed.
        val measuredItems = snapshotFlow { listState.layoutInfo.totalItemsCount }
            .first { it >= conversationItems }
        // Abandons the scroll if history opened, the selection changed, a drag started or
        // completed meanwhile, or another run already followed this send.
        if (historyOpen || state.selectionVersion != selection || userDragging || dragVersion != drag ||
            (followSend && followedSent >= sentNow)
        ) return@LaunchedEffect
        // Uses the measured count, which may exceed the expected one, so the target reflects what
        // the list actually holds.
        listState.animateScrollToItem(assistantOpeningScrollTarget(messages, ahead, measuredItems, turn))
        if (followSend) followedSent = sentNow
    }
    // The early return means nothing below is composed while the operator screen shows: the focus
    // effect, the back handlers and the chat body. State and effects above stay active.
    if (operatorJobId.isNotBlank()) {
        OperatorScreen(gateway, { operatorJobId = "" }, operatorJobId)
        return
    }
    // The initial 0 does nothing. Focus is requested only when the composer is present, which uses
    // the same condition that shows it below.
    LaunchedEffect(focusNew) {
        if (focusNew <= 0) return@LaunchedEffect
        // Wait one frame so the composer is laid out before it takes focus.
        withFrameNanos {}
        if (!historyOpen && !state.readOnly) {
            focus.requestFocus()
            keyboard?.show()
        }
    }
    // With closeAfterEffort, back in a conversation hides the keyboard and shows the list, and
    // back in the list calls onBack. Otherwise back in the list closes it, and in a conversation
    // calls onBack. With no onBack, no handler is installed for that case.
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

    // Clears the selection, leaves history and bumps focusNew, so the composer takes focus for the
    // new conversation.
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
        // The archive callback decides the dialog's direction from the current archived flag
        // before opening it.
        AssistantChatHeader(
            state,
            historyOpen,
            plantName,
            closeAfterEffort,
            onBack,
            { keyboard?.hide(); historyOpen = !historyOpen },
            startTransaction,
            {
                archiving = !state.archived
                confirmArchive = true
            },
        )

        // The greeting shows only with no selected id and nothing pending. A selected but empty
        // conversation takes the list path and its "No messages yet." item instead.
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
                    // Generic text with no plant, the plant's name when known, otherwise a
                    // fallback for a plant whose name could not be found.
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
                // This item order fixes the index arithmetic in the scroll effects: loading,
                // error, empty and offsite before the messages, and the rest after them.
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
                items(
                    state.messages.size,
                    IndexedItemKey({ index, message -> assistantMessageKey(message as JSONObject, index) }, state.messages),
                    IndexedItemContentType(state.messages),
                ) { index ->
                    AssistantMessageBubble(
                        state.messages[index],
                        gateway,
                        state,
                        saving = saving,
                        onSave = { url, name ->
                            pendingSave = url
                            saveLauncher.launch(name)
                        },
                        onOpenOperator = { operatorJobId = it },
                    )
                }
                // Placed after the messages, so it never shifts the message indexes that the
                // scroll target relies on.
                if (saving) item {
                    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                }
                // Keys are built from each entry's id. LazyColumn requires unique keys, so two
                // changes, or two requests, with the same id would collide.
                items(state.changes.size, ItemKeyProvider({ "change-" + it.str("id") }, state.changes), ItemContentTypeProvider(NullContentType, state.changes)) {
                    ChangeSetItem(state.changes, state)(this, it)
                }
                items(state.requests, key = { "permission-" + it.str("id") }) { request ->
                    SurfaceCard { AssistantPermissionCard(request, state) }
                }
                // Last in the list, and its presence is the turn flag passed to the scroll target
                // computation.
                if (state.working || state.text.isNotBlank()) item(key = "turn") {
                    AssistantOperatorItem(gateway, state, operatorJob)
                }
            }
        }
        // Failures and undelivered follow-ups sit directly above the composer.
        AssistantNotSentNotices(state)

        // Leaving the screen stops a reply being read aloud.
        DisposableEffect(Unit) { ReadAloudDisposer() }

        // Hidden in history and for read-only conversations. After state.send(), the callback
        // records the send's selection and bumps sent, which forces the follow effect to scroll
        // even when the user is not near the bottom.
        if (!historyOpen && !state.readOnly) {
            AssistantComposer(
                gateway,
                state,
                effortStore,
                focus,
                state::updateDraft,
                attach,
                {
                    state.send()
                    sentSelection = state.selectionVersion
                    sent += 1
                },
            )
        }
    }

    // Confirming closes the dialog, calls toggleArchive and, when archiving, shows the history
    // list. Restoring keeps the conversation open.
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

// The assistant header row: back or history navigation, the title, the read-only
// note, the overflow menu and the new-conversation button.
@Composable
private fun AssistantChatHeader(
    state: AssistantState,
    history: Boolean,
    historySubject: String?,
    compact: Boolean,
    onBack: (() -> Unit)?,
    onHistory: () -> Unit,
    onNewConversation: () -> Unit,
    onArchive: () -> Unit,
) {
    // Local to the header: a click on the menu item or a dismiss closes it again.
    var menuOpen by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp)
            .padding(top = 4.dp)
            .heightIn(min = 56.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Compact: a single back control — inside the list it goes back to search,
        // otherwise it goes back to the conversation list.
        if (compact) {
            // In the list the control calls onBack, and with no onBack no button is drawn. In a
            // conversation it opens the list. The test tag follows the same switch.
            val compactAction = if (history) onBack else onHistory
            if (compactAction != null) {
                IconButton(
                    onClick = compactAction,
                    modifier = Modifier.testTag(if (history) "assistant-back" else "assistant-history"),
                ) {
                    Icon(
                        Icons.AutoMirrored.Outlined.ArrowBack,
                        if (history) "Back to search" else "Back to conversations",
                    )
                }
            }
        } else {
        // History ↔ back: while a conversation is open the icon opens its list,
        // inside the list it returns to the conversation.
        if (onBack != null && !history) {
            IconButton(onClick = onBack, modifier = Modifier.testTag("assistant-back")) {
                Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Back to search")
            }
        }
        IconButton(onClick = onHistory, modifier = Modifier.testTag("assistant-history")) {
            Icon(
                if (history) Icons.AutoMirrored.Outlined.ArrowBack else Icons.Outlined.Menu,
                if (history) "Back to conversation" else "Conversation history",
            )
        }
        }
        Column(modifier = Modifier.weight(1f).padding(horizontal = 4.dp)) {
            // Inside the list the title names the plant when the state has a subject, falling back
            // when no name was found. In a conversation it is that conversation's title, and a
            // blank title draws no text.
            val title = when {
                history && state.subjectId != null ->
                    if (historySubject != null) "Conversations about $historySubject"
                    else "Conversations for this plant"
                history -> "Conversations"
                state.id.isNotBlank() ->
                    state.conversation?.let { it.str("title") } ?: ""
                else -> ""
            }
            if (title.isNotBlank()) {
                Text(
                    title,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // When several apply, offsite wins over archived, which wins over the background note.
            if (!history && state.readOnly) {
                Text(
                    when {
                        state.offsite != null -> "In the offsite archive · read only"
                        state.archived -> "Archived conversation · read only"
                        else -> "Background conversation · read only"
                    },
                    color = RgColors.ink3,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // Overflow menu, shown only while a conversation is open.
        if (!history && state.id.isNotBlank()) {
            Box {
                IconButton(
                    onClick = { menuOpen = true },
                    modifier = Modifier.testTag("assistant-overflow"),
                ) {
                    Icon(Icons.Outlined.MoreVert, "More chat actions")
                }
                DropdownMenu(
                    expanded = menuOpen,
                    onDismissRequest = { menuOpen = false },
                ) {
                    // Disabled while a turn is running or the state is mutating. The label and
                    // icon follow the current archived flag.
                    DropdownMenuItem(
                        text = {
                            Text(if (state.archived) "Unarchive conversation"
                                 else "Archive conversation")
                        },
                        leadingIcon = {
                            Icon(
                                if (state.archived) Icons.Outlined.Unarchive
                                else Icons.Outlined.Archive,
                                contentDescription = null,
                            )
                        },
                        enabled = !state.working && !state.mutating,
                        onClick = {
                            menuOpen = false
                            onArchive()
                        },
                    )
                }
            }
        }
        // Always drawn, in the list and in a conversation alike.
        IconButton(onClick = onNewConversation, modifier = Modifier.testTag("assistant-new")) {
            Icon(Icons.Outlined.Add, "New conversation")
        }
    }
}

private fun chatHeaderFlag(state: MutableState<Boolean>): Boolean = state.value
private fun setChatHeaderFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// Strip listing notes that were not sent: the notes-list note (listNote) and the
// dropped follow-up notes (droppedFollowupNotes). Blank and duplicate entries are
// skipped, and nothing is shown when no notes remain.
@Composable
private fun AssistantNotSentNotices(state: AssistantState) {
    // The list note comes first, then the dropped follow-up notes, and distinct keeps the first
    // occurrence. For example, "" with ["A", "A", "B"] shows "A" then "B".
    val notes = listOf(state.listNote)
        .plus(state.droppedFollowupNotes)
        .filter { it.isNotBlank() }
        .distinct()
    // With no notes nothing is drawn, and the composer sits directly under the list.
    if (notes.isEmpty()) return
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .padding(bottom = 8.dp)
            .heightIn(max = 128.dp)
            .testTag("assistant-not-sent"),
        shape = RgShapes.lg,
        color = RgColors.surface2
    ) {
        Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Not sent",
                    color = RgColors.amber,
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.weight(1f)
                )
                TextButton(
                    onClick = state::dismissNotSent,
                    modifier = Modifier.testTag("assistant-not-sent-dismiss")
                ) {
                    dismissButtonLabel()
                }
            }
            // The notes scroll inside a 64 dp cap within the 128 dp card, so a long list never
            // pushes the composer off screen.
            Column(
                modifier = Modifier
                    .heightIn(max = 64.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                notes.forEach { note ->
                    Text(note, color = RgColors.amber, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

@Composable
private fun dismissButtonLabel() = Text("Dismiss")
