/*
 * Builds the fit editor: a toolbar with the issues indicator, a module-grouping toggle and
 * undo/redo buttons above a scrolling grid of sections. The fit's undo/redo queue is fetched once
 * per fit. It is bound to key shortcuts while the editor is in the composition, and it is provided
 * to every section together with the fit through composition locals. Sections are laid out in a
 * fixed order. Each one returns the number of rows it used, so the next starts right after it, and
 * only a section that draws before any other is told it is first.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.icons.automirrored.outlined.Redo
import androidx.compose.material.icons.automirrored.outlined.Undo
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import compose.input.KeyShortcut
import compose.input.KeyboardModifierMatcher
import compose.utils.localKeyShortcutsManager
import compose.widgets.SimpleGrid
import eve.data.ModuleSlotType
import ixlavik.IxlavikContext
import ixlavik.TestTags
import ixlavik.fitting.Fit
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.tooltip

object FitEditorKeyShortcuts {
    /**
     * Both shortcuts use Z; redo also needs shift.
     */
    val Undo = KeyShortcut(Key.Z, KeyboardModifierMatcher.cmd())
    val Redo = KeyShortcut(Key.Z, KeyboardModifierMatcher.shift().cmd())
}

/**
 * The widths of the grid columns in order. When prices are hidden, the last one is replaced by 0
 * dp rather than dropped (see below).
 */
private val columnWidths = listOf(24.dp, 28.dp, 0.dp, 44.dp, 44.dp, 150.dp, 120.dp, 70.dp)

/**
 * The grid where the user edits the fit: a section for each kind of item it can hold.
 */
@Composable
fun FitEditor(fit: Fit, modifier: Modifier = Modifier) {
    // Remembered per fit, so switching fits fetches that fit's saved queue, which keeps its
    // history across openings of the editor.
    val undoRedoQueue = remember(fit) { fitEditorUndoRedoQueueOf(fit) }
    val shortcutsManager = localKeyShortcutsManager.current
    // Keyed on the manager and the queue. When either changes, or the editor leaves the
    // composition, the old registrations are removed through their unregister functions, so the
    // shortcuts act on the current queue only.
    DisposableEffect(shortcutsManager, undoRedoQueue) {
        val unregister = listOf(
            shortcutsManager.register(FitEditorKeyShortcuts.Undo, undoRedoQueue::undo),
            shortcutsManager.register(FitEditorKeyShortcuts.Redo, undoRedoQueue::redo),
        )
        onDispose { unregister.forEach { it() } }
    }
    // Kept only while the editor stays in the composition; it is not saved in the settings.
    var grouped by remember { mutableStateOf(true) }

    // Sections build their edit actions with fitEditorEditActions, which requires the queue to
    // belong to the fit, so both values provided here must come from the same fit.
    CompositionLocalProvider(
        localFit provides fit,
        localFitEditorUndoRedoQueue provides undoRedoQueue,
    ) {
        val focusManager = LocalFocusManager.current
        // A click where nothing takes the focus ends the editing of a slot or tag
        Column(modifier.pointerInput(Unit) { detectTapGestures { focusManager.clearFocus() } }) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                FitIssuesIndicator(fit)
                IconButton(onClick = { grouped = !grouped }, modifier = Modifier.size(32.dp).tooltip("Group identical modules")) {
                    Icons.Grouped(grouped, Modifier)
                }
                // canUndo and canRedo are snapshot state, so these buttons are re-enabled or
                // disabled after every perform, undo and redo.
                IconButton(onClick = undoRedoQueue::undo, enabled = undoRedoQueue.canUndo, modifier = Modifier.size(32.dp).tooltip("Undo")) {
                    Icon(IxlavikTheme.autoMirroredIconStyle.Undo, contentDescription = "Undo")
                }
                IconButton(onClick = undoRedoQueue::redo, enabled = undoRedoQueue.canRedo, modifier = Modifier.size(32.dp).tooltip("Redo")) {
                    Icon(IxlavikTheme.autoMirroredIconStyle.Redo, contentDescription = "Redo")
                }
            }
            // With prices hidden, the list keeps its length because the last width is swapped for
            // 0 dp, so the column count stays the same for the cells placed by index.
            SimpleGrid(
                columnWidths = if (IxlavikContext.settings.prices.showInFitEditor) columnWidths else columnWidths.dropLast(1) + 0.dp,
                flexColumn = GridCols.NAME,
                modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).testTag(TestTags.FitEditor.Grid),
            ) {
                var rowIndex = 0
                // A section is first only while no earlier section has drawn a row, so a section
                // that returns 0, such as a ship with no tactical mode, doesn't take that role.
                fun isFirst() = rowIndex == 0
                rowIndex += SubsystemsSection(rowIndex, isFirst(), fit)
                rowIndex += TacticalModeSection(rowIndex, isFirst(), fit)
                // One section per module slot type, in the enum's declared order.
                for (slotType in ModuleSlotType.entries)
                    rowIndex += ModuleSlotsSection(rowIndex, isFirst(), fit, slotType, grouped)
                rowIndex += DronesSection(rowIndex, isFirst(), fit)
                rowIndex += ImplantsSection(rowIndex, isFirst(), fit)
                rowIndex += BoostersSection(rowIndex, isFirst(), fit)
                rowIndex += EnvironmentsSection(rowIndex, isFirst(), fit)
                rowIndex += CargoSection(rowIndex, isFirst(), fit)
                // This is the last section, so its row count is not added.
                RemoteEffectsSection(rowIndex, isFirst(), fit)
            }
        }
        // Placed after the grid but still inside the providers, so the fit and queue locals are
        // available here too.
        ItemInfoWindows(fit)
        MutationEditorWindows(fit)
    }
}
