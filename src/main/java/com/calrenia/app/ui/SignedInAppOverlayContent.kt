/*
 * Chooses what the signed-in area shows from the top of an overlay stack: a diary-missing
 * placeholder, one of several overlay screens, or the current tab's content when no overlay branch
 * matches. Each screen receives callbacks that pass the shared stack, screens holder and stackText
 * to StackPop, pushOverlay, replaceTopOverlay or signedInAppSelectTab, so navigation goes through
 * that shared state rather than being handled here. The class is itself a composable function
 * value, so a caller can build it from current state and invoke it like a lambda.
 */
package com.calrenia.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import com.calrenia.app.data.GardenStore
import com.calrenia.app.data.RitiRepository
import com.calrenia.app.data.Session
import com.calrenia.app.ui.features.AssistantScreen
import com.calrenia.app.ui.plants.PlantDetailScreen
import com.calrenia.app.ui.settings.SettingsScreen
import com.calrenia.app.update.UpdateManager
import com.calrenia.app.update.UpdateScreen
import com.calrenia.app.update.UpdateState

// Renders the topmost overlay of the signed-in stack, or the current tab when no overlay applies.
internal class SignedInAppOverlayContent(
    private val top: Overlay?,
    private val diaryMissing: Boolean,
    private val stack: List<String>,
    private val screens: SaveableStateHolder,
    private val stackText: MutableState<String>,
    private val repository: RitiRepository,
    private val updateManager: UpdateManager,
    private val checkForUpdates: () -> Unit,
    private val store: GardenStore,
    private val tab: MainTab,
    private val tabName: MutableState<String>,
    private val sessionState: State<Session>,
    private val updateState: State<UpdateState>,
) : @Composable () -> Unit {
    /**
     * This is the composable body. It reads sessionState.value and collects a flow, so it must run
     * inside composition and recomposes when those change.
     */
    @Composable
    override fun invoke() {
        // Branch order matters. The diary check comes first, so any overlay flagged needsDiary
        // shows the placeholder while diaryMissing is true, whatever its type. A null top fails
        // every branch and falls through to the tab content.
        when {
            // The back callback is remembered on stack, screens and stackText, so recompositions
            // with equal values reuse one StackPop instance. Each branch below uses the same
            // keying.
            top?.needsDiary == true && diaryMissing -> DiaryMissingContent(
                title = "Grow Diary",
                icon = MainTab.Diary.icon,
                session = sessionState.value,
                onBack = remember(stack, screens, stackText) { StackPop(stack, screens, stackText) },
            )

            // onOpenUpdates hands Overlay.Update to pushOverlay, which the next branch renders.
            // Checking for updates is left to the caller's checkForUpdates.
            top == Overlay.Settings -> SettingsScreen(
                repository = repository,
                updateManager = updateManager,
                onBack = remember(stack, screens, stackText) { StackPop(stack, screens, stackText) },
                onOpenUpdates = { pushOverlay(stack, stackText, Overlay.Update) },
                onCheckForUpdates = checkForUpdates,
            )

            top == Overlay.Update -> UpdateScreen(
                manager = updateManager,
                onBack = remember(stack, screens, stackText) { StackPop(stack, screens, stackText) },
                onCheckForUpdates = checkForUpdates,
            )

            // top.id compiles because top is a private val, which allows the smart cast.
            top is Overlay.Plant -> PlantDetailScreen(
                repository = repository,
                store = store,
                plantId = top.id,
                onBack = remember(stack, screens, stackText) { StackPop(stack, screens, stackText) },
                onOpenEntry = { id -> pushOverlay(stack, stackText, Overlay.Entry(id)) },
                onNewEntry = { id -> pushOverlay(stack, stackText, Overlay.NewEntry(id)) },
                onAssistant = if (diaryMissing) null else {
                    { pushOverlay(stack, stackText, Overlay.PlantAssistant(top.id)) }
                },
            )

            // The plant id comes from the overlay. The plant branch above only offers this screen
            // while diaryMissing is false, because onAssistant is null otherwise.
            top is Overlay.PlantAssistant -> AssistantScreen(
                gateway = repository,
                plantId = top.id,
                store = store,
                onBack = remember(stack, screens, stackText) { StackPop(stack, screens, stackText) },
            )

            // entityId and label come from the overlay that the tab content's onClimateHistory
            // callback builds below.
            top is Overlay.ClimateHistory -> ClimateHistoryScreen(
                gateway = repository,
                entityId = top.entityId,
                label = top.label,
                onBack = remember(stack, screens, stackText) { StackPop(stack, screens, stackText) },
            )

            // onIdChanged gives replaceTopOverlay an Entry with the new id instead of calling
            // pushOverlay, so a changed id does not add another stack level.
            top is Overlay.Entry -> EntryOverlay(
                repository = repository,
                store = store,
                id = top.id,
                onBack = remember(stack, screens, stackText) {
                    StackPop(stack, screens, stackText)
                },
                onIdChanged = { id ->
                    replaceTopOverlay(
                        stack = stack,
                        screens = screens,
                        stackText = stackText,
                        replacement = Overlay.Entry(id),
                    )
                },
            )

            // A block body is needed here to hold the collected subjects next to the editor call.
            top is Overlay.NewEntry -> {
                // The no-argument collectAsState starts from the StateFlow's current value and
                // recomposes this branch whenever subjects change.
                val subjects by store.subjects.collectAsState()
                // event is null and the subject comes preselected from the overlay. onSaved passes
                // Overlay.Entry(id) to replaceTopOverlay, so the saved entry takes the NewEntry
                // slot rather than stacking on top of it.
                EntryEditor(
                    repository = repository,
                    subjects = subjects,
                    event = null,
                    preselectedSubjectId = top.subjectId,
                    onClose = remember(stack, screens, stackText) { StackPop(stack, screens, stackText) },
                    onSaved = { id ->
                        replaceTopOverlay(
                            stack = stack,
                            screens = screens,
                            stackText = stackText,
                            replacement = Overlay.Entry(id),
                        )
                    },
                )
            }

            else -> {
                // TabContentLambda is built and invoked at once by the trailing (). Its callbacks
                // are the tab content's ways to open overlays, and onGrow switches tab through
                // signedInAppSelectTab, which also receives tabName.
                TabContentLambda(
                    tab = tab,
                    session = sessionState.value,
                    repository = repository,
                    store = store,
                    overlayContent = { UpdateBannerSlot(stack, stackText, updateState)() },
                    onClimateHistory = { entityId, label ->
                        pushOverlay(stack, stackText, Overlay.ClimateHistory(entityId, label))
                    },
                    onSettings = { pushOverlay(stack, stackText, Overlay.Settings) },
                    onGrow = { signedInAppSelectTab(stack, screens, stackText, tabName, MainTab.Grow) },
                    onPlant = { id -> pushOverlay(stack, stackText, Overlay.Plant(id)) },
                    onNewEntry = { id -> pushOverlay(stack, stackText, Overlay.NewEntry(id)) },
                )()
            }
        }
    }
}
