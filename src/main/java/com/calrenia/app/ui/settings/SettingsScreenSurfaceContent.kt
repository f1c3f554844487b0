/*
 * Builds the body of the settings screen's update card. It lays out a header row (icon, title,
 * status pill), two version rows, a progress bar or an error line that appear only in matching
 * states, and a column with two full-width buttons. updateState.value is read throughout
 * composition, so any state change recomposes the card. The two callbacks are only handed to the
 * buttons and run on click. Each layout node is opened with source markers and startReusableNode
 * and must be closed by endNode and the marker ends in reverse order, or the composer's groups
 * become unbalanced.
 */
package com.calrenia.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.PaddingKt
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.RowScopeInstance
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SystemUpdateKt
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ButtonKt
import androidx.compose.material3.IconKt
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Applier
import androidx.compose.runtime.ComposablesKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.CompositionLocalMap
import androidx.compose.runtime.State
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaKt
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.ComposedModifierKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.platform.TestTagKt
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import com.calrenia.app.ui.ThemeKt
import com.calrenia.app.ui.theme.RgColors
import com.calrenia.app.ui.theme.RgShapes
import com.calrenia.app.update.UpdateScreenKt
import com.calrenia.app.update.UpdateState
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function2
import kotlin.jvm.functions.Function3
import kotlin.Unit

/**
 * Holds the update state and the two click callbacks; the state is read on every composition,
 * while the callbacks are passed to the buttons unchanged.
 */
internal class SettingsScreenSurfaceContent(
  private val updateState: State<out UpdateState>,
  private val onCheckForUpdates: Function0<Unit>,
  private val onOpenUpdates: Function0<Unit>,
) : Function3<ColumnScope, Composer, Int, Unit> {
  override fun invoke(
    surfaceCard: ColumnScope,
    `$composer`: Composer,
    `$changed`: Int,
  ) {
    val `$dirty` = `$changed`
    // The whole card is recomposed only when the change flags say inputs may differ or the
    // composer is not skipping; otherwise skipToGroupEnd keeps the previously emitted nodes.
    if ((`$dirty` and 0x11) != 16 || !`$composer`.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(-1134571176, `$dirty`, -1, "com.calrenia.app.ui.settings.SettingsScreen.<anonymous>.<anonymous> (SettingsScreen.kt:106)")
      }
      // Header row: icon, title and update status pill
      val verticalAlignment = Alignment.Companion.CenterVertically
      sourceInformationMarkerStart(`$composer`, 693286680, "CC(Row)P(2,1,3)99@5018L58,100@5081L130:Row.kt#2w3rfo")
      val rowModifier: Modifier = Modifier.Companion
      // The row lays children out from the start and centres them vertically, so icon, title and
      // pill share one baseline area.
      val rowPolicy: MeasurePolicy = RowKt.rowMeasurePolicy(Arrangement.Start, verticalAlignment, `$composer`, 48)
      sourceInformationMarkerStart(`$composer`, -1323940314, "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh")
      // The key hash, current locals and materialized modifier are gathered before the node is
      // emitted so they can be written onto it straight after.
      val rowKeyHash = ComposablesKt.getCurrentCompositeKeyHash(`$composer`, 0)
      val rowLocalMap: CompositionLocalMap = `$composer`.currentCompositionLocalMap
      val rowMaterialized = ComposedModifierKt.materializeModifier(`$composer`, rowModifier)
      val rowConstructor = ComposeUiNode.Constructor
      sourceInformationMarkerStart(`$composer`, -692256719, "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp")
      // A row node can only be emitted into the expected applier type; any other applier goes to
      // invalidApplier instead of building the node.
      if (`$composer`.applier !is Applier<*>) {
        ComposablesKt.invalidApplier()
      }
      `$composer`.startReusableNode()
      // On the first composition a new row node is created; on later passes the existing node is
      // reused in place.
      if (`$composer`.inserting) {
        `$composer`.createNode(rowConstructor)
      } else {
        `$composer`.useNode()
      }
      val rowComposer = Updater.constructor_impl(`$composer`)
      // Measure policy and resolved locals are written onto the row node before its children
      // compose.
      Updater.set_impl_2(rowComposer, rowPolicy, ComposeUiNode.SetMeasurePolicy)
      Updater.set_impl_2(rowComposer, rowLocalMap, ComposeUiNode.SetResolvedCompositionLocals)
      val rowSetKeyHash: Function2<ComposeUiNode, Int, Unit> = ComposeUiNode.SetCompositeKeyHash
      // The key hash is stored and applied only on insertion or when it differs from the
      // remembered one, so unchanged recompositions don't rewrite it.
      if (rowComposer.inserting || rowComposer.rememberedValue() != rowKeyHash) {
        rowComposer.updateRememberedValue(rowKeyHash)
        rowComposer.apply(rowKeyHash, rowSetKeyHash)
      }
      // The modifier is set last, after policy, locals and key hash.
      Updater.set_impl_2(rowComposer, rowMaterialized, ComposeUiNode.SetModifier)
      sourceInformationMarkerStart(`$composer`, -407840262, "C101@5126L9:Row.kt#2w3rfo")
      val rowScope: RowScope = RowScopeInstance
      // A 22 dp outlined update icon tinted with the forest colour; the null description leaves it
      // out of accessibility announcements.
      val systemUpdate: ImageVector = SystemUpdateKt.getSystemUpdate(Icons.Outlined)
      val forest = ThemeKt.getForest()
      IconKt.Icon_ww6aTOc(
        imageVector = systemUpdate,
        contentDescription = null,
        modifier = SizeKt.size_3ABfNKs(Modifier.Companion, Dp.constructor_impl(22f)),
        tint = forest,
        `$composer` = `$composer`,
        `$changed` = 3504,
        `$default` = 0,
      )
      val titleMedium: TextStyle = MaterialTheme.getTypography(`$composer`, MaterialTheme.`$stable`).titleMedium
      val ink = ThemeKt.getInk()
      // Weight 1 gives the title whatever width the icon and pill leave, which pushes the pill to
      // the row's end.
      val titleModifier = RowScope.`weight$default`(rowScope, Modifier.Companion, 1.0f, false, 2, null)
      // The same 10 is used as the title's start padding and as the gap between the action buttons
      // below.
      val spacing = 10f
      Text(
        text = "Greenfield app",
        modifier = PaddingKt.`padding_qDBjuR0$default`(titleModifier, Dp.constructor_impl(spacing), 0.0f, 0.0f, 0.0f, 14, null),
        color = ink,
        fontSize = 0L,
        fontStyle = null,
        fontWeight = null,
        fontFamily = null,
        letterSpacing = 0L,
        textDecoration = null,
        textAlign = null,
        lineHeight = 0L,
        overflow = 0,
        softWrap = false,
        maxLines = 0,
        minLines = 0,
        onTextLayout = null,
        style = titleMedium,
        `$composer` = `$composer`,
        `$changed` = 390,
        `$changed1` = 0,
        `$default` = 65528,
      )
      // The pill receives the state's current value, so it changes with every update state change.
      UpdateScreenKt.UpdateStatusPill(this.updateState.value, `$composer`, 0)
      // These ends close, in reverse order, the row content marker, the row node, and the layout,
      // node and row markers opened above.
      sourceInformationMarkerEnd(`$composer`)
      `$composer`.endNode()
      sourceInformationMarkerEnd(`$composer`)
      sourceInformationMarkerEnd(`$composer`)
      sourceInformationMarkerEnd(`$composer`)
      // The installed version is fixed text here, while the latest version is derived from the
      // current update state by latestText.
      SettingRow("Installed", "2.3.0 (build 9)", `$composer`, 6)
      SettingRow("Latest", latestText(this.updateState.value), `$composer`, 6)
      // The safe cast is null for any state other than Downloading, so the progress bar shows only
      // during a download.
      val downloading = this.updateState.value as? UpdateState.Downloading
      // Each optional part sits in its own replace group, so adding or removing it doesn't shift
      // the slots of what follows.
      `$composer`.startReplaceGroup(27894188)
      if (downloading != null) {
        // The bar is drawn from the download's fraction and spans the card's width.
        UpdateScreenKt.UpdateProgressBar(downloading.fraction, SizeKt.`fillMaxWidth$default`(Modifier.Companion, 0.0f, 1, null), `$composer`, 48, 0)
      }
      `$composer`.endReplaceGroup()
      // Only a Failed state yields an error line; its message is shown in the danger colour with
      // the small body style.
      val failed = this.updateState.value as? UpdateState.Failed
      `$composer`.startReplaceGroup(27897866)
      if (failed != null) {
        Text(
          text = failed.message,
          modifier = null,
          color = RgColors.getDanger_0d7_KjU(),
          fontSize = 0L,
          fontStyle = null,
          fontWeight = null,
          fontFamily = null,
          letterSpacing = 0L,
          textDecoration = null,
          textAlign = null,
          lineHeight = 0L,
          overflow = 0,
          softWrap = false,
          maxLines = 0,
          minLines = 0,
          onTextLayout = null,
          style = MaterialTheme.getTypography(`$composer`, MaterialTheme.`$stable`).bodySmall,
          `$composer` = `$composer`,
          `$changed` = 384,
          `$changed1` = 0,
          `$default` = 65530,
        )
      }
      // Closes the error line's group whether or not the line was shown, keeping the group
      // structure the same for both cases.
      `$composer`.endReplaceGroup()
      // Update actions column
      val columnModifier = SizeKt.`fillMaxWidth$default`(Modifier.Companion, 0.0f, 1, null)
      // Buttons in the column are spaced 10 dp apart and span the card's width.
      val verticalArrangement: Arrangement.Vertical = Arrangement.spacedBy_0680j_4(Dp.constructor_impl(spacing))
      sourceInformationMarkerStart(`$composer`, -483455358, "CC(Column)P(2,3,1)86@4330L61,87@4396L133:Column.kt#2w3rfo")
      val columnPolicy: MeasurePolicy = ColumnKt.columnMeasurePolicy(verticalArrangement, Alignment.Companion.Start, `$composer`, 6)
      sourceInformationMarkerStart(`$composer`, -1323940314, "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh")
      val columnKeyHash = ComposablesKt.getCurrentCompositeKeyHash(`$composer`, 0)
      val columnLocalMap: CompositionLocalMap = `$composer`.currentCompositionLocalMap
      val columnMaterialized = ComposedModifierKt.materializeModifier(`$composer`, columnModifier)
      val columnConstructor = ComposeUiNode.Constructor
      sourceInformationMarkerStart(`$composer`, -692256719, "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp")
      // Same applier check, node reuse and property writes as for the row, now for the column
      // node.
      if (`$composer`.applier !is Applier<*>) {
        ComposablesKt.invalidApplier()
      }
      `$composer`.startReusableNode()
      if (`$composer`.inserting) {
        `$composer`.createNode(columnConstructor)
      } else {
        `$composer`.useNode()
      }
      val columnComposer = Updater.constructor_impl(`$composer`)
      Updater.set_impl_2(columnComposer, columnPolicy, ComposeUiNode.SetMeasurePolicy)
      Updater.set_impl_2(columnComposer, columnLocalMap, ComposeUiNode.SetResolvedCompositionLocals)
      val columnSetKeyHash: Function2<ComposeUiNode, Int, Unit> = ComposeUiNode.SetCompositeKeyHash
      if (columnComposer.inserting || columnComposer.rememberedValue() != columnKeyHash) {
        columnComposer.updateRememberedValue(columnKeyHash)
        columnComposer.apply(columnKeyHash, columnSetKeyHash)
      }
      Updater.set_impl_2(columnComposer, columnMaterialized, ComposeUiNode.SetModifier)
      sourceInformationMarkerStart(`$composer`, -384784025, "C88@4444L9:Column.kt#2w3rfo")
      val columnScope: ColumnScope = ColumnScopeInstance
      // The check button is disabled while a check, download or verification is running
      val updateEnabled = !(this.updateState.value is UpdateState.Checking ||
        this.updateState.value is UpdateState.Downloading ||
        this.updateState.value is UpdateState.Verifying)
      val sm: RoundedCornerShape = RgShapes.sm
      // The filled button uses a crimson container with the on-accent content colour; the
      // remaining colours stay at their defaults.
      val colors: ButtonColors = ButtonDefaults.buttonColors_ro_MJ88(
        RgColors.getCrimson_0d7_KjU(),
        ThemeKt.getOnAccent(),
        0L,
        0L,
        `$composer`,
        ButtonDefaults.`$stable` shl 12 or 0x36,
        12,
      )
      // A click calls onCheckForUpdates. The test tag lets UI tests find the button, and the
      // remembered label lambda keeps the same instance across recompositions while reading
      // updateState itself.
      ButtonKt.Button(
        onClick = this.onCheckForUpdates,
        modifier = TestTagKt.testTag(
          SizeKt.`fillMaxWidth$default`(Modifier.Companion, 0.0f, 1, null),
          "settings-update-check",
        ),
        enabled = updateEnabled,
        shape = sm,
        colors = colors,
        elevation = null,
        border = null,
        contentPadding = null,
        interactionSource = null,
        content = ComposableLambdaKt.rememberComposableLambda(1107570622, true, SettingsScreenUpdateCheckLabel(this.updateState), `$composer`, 54),
        `$composer` = `$composer`,
        `$changed` = 805309488,
        `$default` = 480,
      )
      val outlinedShape: RoundedCornerShape = RgShapes.sm
      // A click calls onOpenUpdates. The button has its own test tag and a remembered label that
      // switches text from the update state.
      ButtonKt.OutlinedButton(
        onClick = this.onOpenUpdates,
        modifier = TestTagKt.testTag(
          SizeKt.`fillMaxWidth$default`(Modifier.Companion, 0.0f, 1, null),
          "settings-updates",
        ),
        enabled = false,
        shape = outlinedShape,
        colors = null,
        elevation = null,
        border = null,
        contentPadding = null,
        interactionSource = null,
        content = ComposableLambdaKt.rememberComposableLambda(474097984, true, SettingsScreenUpdatesLabel(this.updateState), `$composer`, 54),
        `$composer` = `$composer`,
        `$changed` = 805309488,
        `$default` = 500,
      )
      // Closes the column's content marker, the column node and the remaining markers in reverse
      // order of opening.
      sourceInformationMarkerEnd(`$composer`)
      `$composer`.endNode()
      sourceInformationMarkerEnd(`$composer`)
      sourceInformationMarkerEnd(`$composer`)
      sourceInformationMarkerEnd(`$composer`)
      // Pairs with the traceEventStart at the top; both run only while a trace is in progress.
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
  }

}
