/*
 * Picks between the sign-in flow and the signed-in shell from the repository's session, and keeps
 * one set of per-session stores alive while a session lasts. RitiApp gates on the session phase,
 * keys everything below on a session key, and provides that session's ViewModel store, assistant
 * drafts and effort state through composition locals before entering SignedInApp. SignedInApp
 * holds the selected tab and a stack of overlay routes as saveable strings, and renders the top
 * overlay or the current tab under animated banners and a bottom navigation bar. The push, pop,
 * replace and select-tab helpers are the only code here that rewrites the stack string, and pop,
 * replace and select-tab also discard the saved screen state of each overlay they remove, keyed by
 * overlayKey.
 */
package com.calrenia.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Science
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalSavedStateRegistryOwner
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import com.calrenia.app.data.GardenStore
import com.calrenia.app.data.Phase
import com.calrenia.app.data.RitiRepository
import com.calrenia.app.data.Session
import com.calrenia.app.ui.features.ActivityAssistantDraftRegistry
import com.calrenia.app.ui.features.AssistantScreen
import com.calrenia.app.ui.features.LocalAssistantDraftRegistry
import com.calrenia.app.ui.features.LocalAssistantEffortState
import com.calrenia.app.ui.features.MoreScreen
import com.calrenia.app.ui.grow.GrowScreen
import com.calrenia.app.ui.plants.PlantsScreen
import com.calrenia.app.ui.signin.SignInScreen
import com.calrenia.app.ui.theme.RgColors
import com.calrenia.app.update.UpdateManager
import java.util.concurrent.CancellationException
import org.json.JSONObject

@Composable
fun RitiApp(
    repository: RitiRepository,
    updateManager: UpdateManager,
    sessionStores: SessionViewModelStores,
    checkForUpdates: () -> Unit,
    openTarget: String? = null,
    onOpenHandled: () -> Unit = {},
) {
    val session by repository.session.collectAsState()
    PrivateMediaGuard(repository)
    // The signed-in UI stays up while CONNECTED, and also while RECONNECTING once a connection has
    // been made, so a dropped link shows the reconnecting banner instead of sign-in; RECONNECTING
    // with hasConnected false still lands on sign-in.
    if (session.phase != Phase.CONNECTED &&
        !(session.phase == Phase.RECONNECTING && session.hasConnected)
    ) {
        // SideEffect runs after the frame is committed, so the per-session stores are cleared only
        // once sign-in is actually shown, and again on every recomposition while signed out.
        SideEffect { sessionStores.clear() }
        SignInScreen(repository)
        return
    }

    // All demo sessions share the key "demo", while each server gets "server:" followed by its
    // URL, so switching server yields a new key.
    val sessionKey = if (session.isDemo) "demo" else "server:${session.serverUrl}"
    // key() throws away every remembered value below it when sessionKey changes, so the owner,
    // drafts and effort state are looked up afresh for the new session.
    key(sessionKey) {
        val owner = remember { sessionStores.ownerFor(sessionKey) }
        val savedStateRegistry = LocalSavedStateRegistryOwner.current.savedStateRegistry
        // Keyed on the registry and the session key, so the drafts are attached to whichever
        // saved-state registry is current for this session.
        val assistantDrafts = remember(savedStateRegistry, sessionKey) {
            sessionStores.assistantDrafts.also {
                ActivityAssistantDraftRegistry.attach(savedStateRegistry, it)
            }
        }
        val assistantEffort = remember(repository) {
            sessionStores.effortFor(repository)
        }
        CompositionLocalProvider(
            LocalViewModelStoreOwner provides owner,
            LocalAssistantDraftRegistry provides assistantDrafts,
            LocalAssistantEffortState provides assistantEffort,
        ) {
            // Created inside the provider, so anything it reads from these locals gets this
            // session's values.
            val store = rememberGardenStore(repository)
            SignedInApp(repository, updateManager, store, checkForUpdates, openTarget, onOpenHandled)
        }
    }
}

@Composable
private fun SignedInApp(
    repository: RitiRepository,
    updateManager: UpdateManager,
    store: GardenStore,
    checkForUpdates: () -> Unit,
    openTarget: String?,
    onOpenHandled: () -> Unit,
) {
    // The State object is kept as well as the delegated value because it is passed down whole to
    // SignedInScreenContent.
    val sessionState = repository.session.collectAsState()
    val session by sessionState
    val updateState = updateManager.state.collectAsState()
    val holder = rememberSaveableStateHolder()
    // The tab is stored as its enum name so rememberSaveable can keep it; MainTab.parse turns it
    // back into a tab on each recomposition.
    val tabText = rememberSaveable { mutableStateOf(MainTab.Grow.name) }
    val selectedTab = MainTab.parse(tabText.value)
    // Overlay routes, newest last, joined by newlines.
    val overlayText = rememberSaveable { mutableStateOf("") }
    val overlayStackEncoded = overlayText.value
    // Splitting "" gives [""], which the filter drops, so an empty string means an empty stack;
    // "a\nb" gives [a, b] with b on top.
    val overlays = overlayStackEncoded.split('\n').filter(String::isNotEmpty)
    val overlay = overlays.lastOrNull()?.let { Overlay.parse(it) }
    // diaryLoading means the diary is not reported yet while a connection attempt is still
    // running, whereas diaryMissing ignores the phase.
    val diaryLoading = !session.isDemo && !session.diaryAvailable &&
        (session.phase == Phase.CONNECTING || session.phase == Phase.RECONNECTING)
    val diaryMissing = !session.isDemo && !session.diaryAvailable

    val selectTab = SelectTabAction(overlays, holder, overlayText, tabText)

    // Restarts whenever openTarget or diaryLoading changes. An "Assistant" request waits while the
    // diary is loading and is retried when loading ends; it falls back to Grow if the diary is
    // then unavailable. Any other target opens Grow. onOpenHandled runs only after a tab was
    // chosen, so a deferred request is not consumed.
    LaunchedEffect(openTarget, diaryLoading) {
        val target = openTarget ?: return@LaunchedEffect
        if (target == "Assistant" && diaryLoading) return@LaunchedEffect
        if (target == "Assistant") {
            selectTab(if (diaryUnavailable(session)) MainTab.Grow else MainTab.Assistant)
        } else {
            selectTab(MainTab.Grow)
        }
        onOpenHandled()
    }

    // Back pops the top overlay first, then returns a non-Grow tab to Grow; on Grow with an empty
    // stack the handler is disabled and the system handles back.
    BackHandler(enabled = overlays.isNotEmpty() || selectedTab != MainTab.Grow) {
        if (overlays.isNotEmpty()) signedInAppPop(overlays, holder, overlayText)
        else selectTab(MainTab.Grow)
    }

    Scaffold(
        bottomBar = {
                MainNavigationBar(selectedTab, selectTab)
        },
        containerColor = canvasColor,
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .consumeWindowInsets(padding)
                .fillMaxSize(),
        ) {
            if (session.isDemo) {
                DemoBanner()
            }
            AnimatedVisibility(
                visible = session.phase == Phase.RECONNECTING,
                enter = expandVertically(
                    animationSpec = tween(220),
                    expandFrom = Alignment.Top,
                ) + fadeIn(animationSpec = tween(220)),
                exit = shrinkVertically(
                    animationSpec = tween(200),
                    shrinkTowards = Alignment.Top,
                ) + fadeOut(animationSpec = tween(160)),
            ) {
                ReconnectingBanner()
            }
            // The diary warning banner appears only on the More tab, and only when no overlay is
            // covering it.
            if (diaryMissing && overlay == null) {
                if (selectedTab == MainTab.More) {
                    DiaryMissingBanner(isAdmin = session.isAdmin)
                }
            }
            // contentKey maps the target to "overlay/<route>" for the top overlay or "tab/<name>"
            // otherwise, so the crossfade runs only when that key changes.
            val target = ScreenTarget(overlay, selectedTab)
            AnimatedContent(
                targetState = target,
                transitionSpec = {
                    (fadeIn(tween(180, 40)) togetherWith fadeOut(tween(120))) using null
                },
                label = "screen",
                contentKey = { screen -> screen.top?.let { overlayKey(it.route) } ?: "tab/${screen.tab.name}" },
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
            ) { screen ->
                SignedInScreenContent(
                    screens = holder,
                    diaryMissing = diaryMissing,
                    stack = overlays,
                    stackText = overlayText,
                    repository = repository,
                    updateManager = updateManager,
                    checkForUpdates = checkForUpdates,
                    store = store,
                    tabName = tabText,
                    session = sessionState,
                    updateState = updateState,
                ).invoke(this, screen)
            }
        }
    }
}

/**
 * This one format is used both as the animation content key and as the SaveableStateHolder key, so
 * every removeState call must build its key here.
 */
internal fun overlayKey(route: String): String = "overlay/$route"

private fun setStack(overlayText: MutableState<String>, next: List<String>) {
    overlayText.value = next.joinToString("\n")
}

/** SignedInApp's push: [overlay] goes on top of [stack], whose routes [overlayText] holds. */
internal fun signedInAppPush(stack: List<String>, overlayText: MutableState<String>, overlay: Overlay) {
    // A route equal to the current top is ignored, so repeated taps add nothing: [a, b] plus b
    // stays [a, b], while [a, b] plus a becomes [a, b, a].
    if (stack.lastOrNull() != overlay.route) setStack(overlayText, stack + overlay.route)
}

internal fun pushOverlay(stack: List<String>, stackText: MutableState<String>, overlay: Overlay) =
    signedInAppPush(stack, stackText, overlay)

internal fun replaceTopOverlay(
    stack: List<String>,
    screens: SaveableStateHolder,
    stackText: MutableState<String>,
    replacement: Overlay,
) {
    // The replaced overlay's saved state is dropped before the route changes; on an empty stack
    // the replacement simply becomes the only entry.
    stack.lastOrNull()?.let { screens.removeState(overlayKey(it)) }
    setStack(stackText, stack.dropLast(1) + replacement.route)
}

internal fun signedInAppPop(stack: List<String>, screens: SaveableStateHolder, overlayText: MutableState<String>) {
    // Popping an empty stack does nothing.
    val top = stack.lastOrNull() ?: return
    screens.removeState(overlayKey(top))
    setStack(overlayText, stack.dropLast(1))
}

internal fun signedInAppSelectTab(
    stack: List<String>,
    screens: SaveableStateHolder,
    overlayText: MutableState<String>,
    tabText: MutableState<String>,
    value: MainTab,
) {
    // Choosing a tab clears the whole overlay stack, discarding each overlay's saved state; the
    // tab's own saved state is left alone.
    stack.forEach { screens.removeState(overlayKey(it)) }
    setStack(overlayText, emptyList())
    tabText.value = value.name
}

/**
 * Same test as diaryMissing and TabContent: demo sessions always count as having the diary.
 */
private fun diaryUnavailable(session: Session): Boolean = !session.isDemo && !session.diaryAvailable

@Composable
internal fun TabContent(
    tab: MainTab,
    session: Session,
    repository: RitiRepository,
    store: GardenStore,
    overlayContent: @Composable () -> Unit,
    onClimateHistory: (String, String) -> Unit,
    onSettings: () -> Unit,
    onGrow: () -> Unit,
    onPlant: (String) -> Unit,
    onNewEntry: (String) -> Unit,
) {
    val diaryUnavailable = !session.isDemo && !session.diaryAvailable
    // Tabs that need the diary show a placeholder with their own label and icon instead of their
    // screen while the diary is unavailable.
    if (tab.needsDiary && diaryUnavailable) {
        DiaryMissingContent(tab.label, tab.icon, session)
        return
    }

    when (tab) {
        MainTab.Grow -> GrowScreen(
            repository, overlayContent, onClimateHistory,
        )
        MainTab.Diary -> DiaryScreen(repository, store)
        MainTab.Plants -> PlantsScreen(repository, store, onPlant, onNewEntry)
        MainTab.Assistant -> AssistantScreen(repository)
        // More receives whether the diary is available so it can adapt its entries.
        MainTab.More -> MoreScreen(repository, onSettings, !diaryUnavailable, store, onGrow)
    }
}

@Composable
internal fun EntryOverlay(
    repository: RitiRepository,
    store: GardenStore,
    id: String,
    onBack: () -> Unit,
    onIdChanged: (String) -> Unit,
) {
    val subjects by store.subjects.collectAsState()
    // editing survives recreation but editingEvent does not, so after recreation editing is true
    // with no event, and the effect below fetches it again.
    var editing by rememberSaveable(id) { mutableStateOf(false) }
    var editingEvent by remember(id) { mutableStateOf<JSONObject?>(null) }
    // Fetches only when editing with no event loaded. A null result or any non-cancellation
    // failure drops back to the detail view. Cancellation is rethrown so the coroutine still stops
    // when the effect restarts or leaves.
    LaunchedEffect(editing, id) {
        if (!editing || editingEvent != null) return@LaunchedEffect
        try {
            editingEvent = repository.call("event/get", jsonOf("id" to id))?.asObject()
            if (editingEvent == null) editing = false
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            editing = false
        }
    }

    val event = editingEvent
    // Three states: an editor once the event is loaded, a loading card while it is being fetched,
    // and the detail screen otherwise.
    if (editing && event != null) {
        EntryEditor(
            repository = repository,
            subjects = subjects,
            event = event,
            onClose = { editingEvent = null; editing = false },
            onSaved = { savedId ->
                editingEvent = null
                editing = false
                if (savedId != id) {
                    onIdChanged(savedId)
                }
            },
        )
    } else if (editing) {
        LoadingCard()
    } else {
        EntryDetailScreen(
            repository = repository,
            id = id,
            onBack = onBack,
            onEdit = { loaded ->
                editingEvent = loaded
                editing = true
            },
            onDeleted = onBack,
            subjects = subjects,
        )
    }
}

@Composable
internal fun DiaryMissingContent(
    title: String,
    icon: ImageVector,
    session: Session,
    onBack: (() -> Unit)? = null,
) {
    ScreenColumn {
        PageHeader(title = title, onBack = onBack)
        // The message depends on the role: admins are told to install the integration, everyone
        // else to sign in as an administrator.
        EmptyState(
            title = "Grow Diary is not available",
            description = if (session.isAdmin) {
                "This screen needs the Grow Diary integration. Install it in Home Assistant, then reconnect."
            } else {
                "This screen needs a Home Assistant administrator account. Sign in as an administrator to use it."
            },
            icon = icon,
        )
    }
}

@Composable
private fun MainNavigationBar(
    selected: MainTab,
    onSelect: (MainTab) -> Unit,
) {
    NavigationBar(
        containerColor = surfaceColor,
        tonalElevation = 0.dp,
        modifier = Modifier.border(0.5.dp, RgColors.hairlineStrong),
    ) {
        // One item per MainTab entry in declaration order, each with its own scale and tint
        // animations.
        MainTab.entries.forEach { tab ->
            val active = selected == tab
            // The active icon grows to 110% over 220 ms and shrinks back when the item is
            // deselected.
            val iconScale by animateFloatAsState(
                if (active) 1.10f else 1f,
                tween(220),
                label = "nav-icon-scale",
            )
            val tint by animateColorAsState(
                if (active) forest else muted,
                tween(200),
                label = "nav-tint",
            )
            // Each item gets a test tag "nav-" followed by the tab's tag, for UI tests.
            NavigationBarItem(
                selected = active,
                onClick = { onSelect(tab) },
                icon = {
                    Icon(
                        tab.icon,
                        contentDescription = null,
                        tint = tint,
                        modifier = Modifier.scale(iconScale),
                    )
                },
                label = { Text(tab.label, color = tint) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = forest,
                    selectedTextColor = forest,
                    indicatorColor = sage,
                    unselectedIconColor = muted,
                    unselectedTextColor = muted,
                ),
                modifier = Modifier.testTag("nav-${tab.tag}"),
            )
        }
    }
}

@Composable
private fun DemoBanner() {
    // A slim strip marking demo mode, shown above every screen while the session is a demo.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(surfaceRaised)
            .padding(horizontal = 18.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Outlined.Science,
            contentDescription = null,
            tint = forest,
            modifier = Modifier.size(15.dp),
        )
        Text("Demo garden", color = forest, style = MaterialTheme.typography.labelMedium)
        Text("·", color = muted, style = MaterialTheme.typography.labelMedium)
        Text("Local sample data", color = muted, style = MaterialTheme.typography.labelMedium)
    }
}

@Composable
private fun ReconnectingBanner() {
    // Shown by the AnimatedVisibility above only while the phase is RECONNECTING; the test tag
    // lets UI tests find it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(warningSurface)
            .padding(horizontal = 18.dp, vertical = 10.dp)
            .testTag("banner-reconnecting"),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            "Reconnecting to Home Assistant…",
            color = amber,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun DiaryMissingBanner(isAdmin: Boolean) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(warningSurface)
            .padding(horizontal = 18.dp, vertical = 10.dp)
            .testTag("banner-diary-missing"),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Outlined.Info, contentDescription = null, tint = amber, modifier = Modifier.size(16.dp))
        // The wording depends on the role, matching DiaryMissingContent: admins see that the
        // integration is missing, others that they need an administrator account.
        Text(
            text = if (isAdmin) "Grow Diary is not installed on this server" else "Grow Diary needs an administrator account",
            color = amber,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
