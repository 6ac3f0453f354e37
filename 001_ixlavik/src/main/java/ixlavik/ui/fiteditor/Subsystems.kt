/*
 * Builds the subsystems section of the fit editor grid: a title row followed by one slot row for
 * each subsystem kind, each offering a carousel, an auto-suggest selector editor and a context
 * menu. Every change flows from a row callback into a remembered SubsystemActions, then into
 * fitEditorEditActions with an undoable action from setSubsystemAction. That action captures the
 * type being replaced, so undo restores it. The section returns how many grid rows it used so the
 * caller can place the rows that follow.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString

import compose.widgets.GridScope

import eve.data.ShipType
import eve.data.SubsystemType

import kotlinx.coroutines.launch

import ixlavik.TestTags
import ixlavik.IxlavikContext
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.Subsystem
import ixlavik.localIxlavikWindowManager
import ixlavik.ui.localSnackbarHost
import ixlavik.ui.shortName
import ixlavik.ui.fiteditor.effectcolumn.displayedSubsystemEffect
import ixlavik.ui.fiteditor.effectcolumn.displayedSubsystemFitResources
import ixlavik.ui.widgets.SlotRow
import ixlavik.utils.onEmptyQueryReturn
import ixlavik.utils.CompositionCounters

private fun setSubsystemAction(
    fit: Fit,
    newType: SubsystemType,
): FitEditingAction? {
    // The !! throws if the fit has no required-subsystem map. The new type's kind picks the slot
    // that the edit replaces.
    val subsystem = fit.requiredSubsystemByKind!![newType.kind]
    // The previous type is captured when the action is built, so revert always restores that type,
    // even after repeated undo and redo.
    val prevType = subsystem.type
    // Choosing the type already fitted gives null rather than an action that changes nothing.
    if (prevType == newType) return null
    return object : FitEditingAction {
        context(FitEditorUndoRedoContext)
        override fun FittingEngine.ModificationScope.performEdit() {
            setSubsystem(fit, newType)
        }

        context(FitEditorUndoRedoContext)
        override fun FittingEngine.ModificationScope.revertEdit() {
            setSubsystem(fit, prevType)
        }
    }
}

/**
 * Wraps a single lambda so that one remembered object can serve every callback in a row.
 * openEditor tells the implementation whether to run the follow-up step after the edit.
 */
private class SubsystemActions(
    private val setSubsystemImpl: (SubsystemType, Boolean) -> Unit,
) {
    fun setSubsystem(
        newType: SubsystemType,
        openEditor: Boolean = false,
    ) {
        setSubsystemImpl(newType, openEditor)
    }
}

@Composable
private fun ShipType.rememberAutoSuggest(
    subsystemKind: SubsystemType.Kind,
    carousel: Carousel<SubsystemType>,
): suspend (String) -> List<SubsystemType> {
    val autoSuggest = IxlavikContext.autoSuggest.subsystemTypes(this, subsystemKind)
    // Keyed on the suggester and the carousel. An empty query lists the carousel's items rather
    // than running a search.
    return remember(autoSuggest, carousel) {
        autoSuggest.onEmptyQueryReturn { carousel.items }
    }
}

@Composable
private fun GridScope.GridRowScope.SubsystemSelectorRow(
    subsystemKind: SubsystemType.Kind,
    carousel: Carousel<SubsystemType>,
    onSubsystemSelected: (SubsystemType) -> Unit,
    onEditingCancelled: () -> Unit,
) {
    val fit = localFit.current
    val autoSuggest = fit.ship.type.rememberAutoSuggest(subsystemKind, carousel)
    val onItemSelected = remember(onSubsystemSelected) { { type: SubsystemType -> onSubsystemSelected(type) } }
    val displayText = remember { { type: SubsystemType -> type.shortName(shortestPossible = false) } }
    ItemSelectorRow(
        autoSuggest = autoSuggest,
        onItemSelected = onItemSelected,
        onEditingCancelled = onEditingCancelled,
        itemDisplayText = displayText,
        suggestedItemContent = { subsystemType, _ ->
            DefaultSuggestedEveItemTypeIcon(subsystemType)
        },
        placeholder = "${subsystemKind.displayName} Subsystem",
    )
}

@Composable
private fun GridScope.GridRowScope.SubsystemSlotContent(
    subsystem: Subsystem,
    carousel: Carousel<SubsystemType>,
) {
    // Subsystems get no state icon, and the empty cell keeps the following cells in their columns.
    emptyCell(GridCols.STATE_ICON)

    cell(GridCols.TYPE_ICON) { TypeIconCellContent(subsystem) }

    // The name uses the shortest form of the type name because the cell is narrower than the
    // selector, which uses the longer form.
    cell(GridCols.NAME, span = 3) {
        CarouselSlotContent(
            carousel = carousel,
            item = subsystem.type,
            Modifier.fillMaxWidth(),
            displayText = remember { { type: SubsystemType -> type.shortName(shortestPossible = true) } },
        )
    }

    cell(GridCols.RANGE) { TextAndTooltipCell(subsystem.type.displayedSubsystemFitResources()) }

    cell(GridCols.EFFECT) {
        val fit = localFit.current
        TextAndTooltipCell(displayedSubsystemEffect(fit, subsystem))
    }

    PriceCell(subsystem.type)
}

@Composable
private fun SlotContextAction.Companion.rememberPasteSubsystem(
    clipboardManager: ClipboardManager,
    shipType: ShipType,
    subsystemKind: SubsystemType.Kind,
    setSubsystem: (SubsystemType) -> Unit,
): SlotContextAction {
    val snackbarHost = localSnackbarHost.current
    val coroutineScope = rememberCoroutineScope()
    // The paste handler is rebuilt whenever the ship, slot kind, clipboard, setter or snackbar
    // host changes, so a pasted item is checked against current values.
    return remember(snackbarHost, coroutineScope, shipType, subsystemKind, clipboardManager, setSubsystem) {
        pasteFromClipboard(clipboardManager, ::subsystemFromClipboard) { pastedSubsystem ->
            val error =
                if (pastedSubsystem.shipId != shipType.itemId) {
                    "Wrong ship type for subsystem ${pastedSubsystem.name}"
                } else if (subsystemKind != pastedSubsystem.kind) {
                    "Wrong subsystem for slot"
                } else {
                    null
                }
            if (error != null) {
                // The error is shown in a launched coroutine and the fit is left unchanged.
                coroutineScope.launch { snackbarHost.showErrorSnackbar(error) }
            } else {
                setSubsystem(pastedSubsystem)
            }
        }
    }
}

@Composable
private fun GridScope.SubsystemRow(
    subsystem: Subsystem,
    actions: SubsystemActions,
) {
    val subsystemKind = subsystem.type.kind
    val compositionTag = TestTags.FitEditor.subsystemRow(subsystemKind)
    // Counts recompositions under the row's test tag.
    CompositionCounters.recomposed(compositionTag)

    val fit = localFit.current
    val carousel = fit.ship.type.rememberSubsystemCarousel(subsystemKind)

    val clipboardManager = LocalClipboardManager.current
    val pasteSubsystem =
        SlotContextAction.rememberPasteSubsystem(
            clipboardManager = clipboardManager,
            shipType = subsystem.fit.ship.type,
            subsystemKind = subsystemKind,
            setSubsystem = remember(actions) { { subsystemType -> actions.setSubsystem(subsystemType) } },
        )

    val windowManager = localIxlavikWindowManager.current
    val editPriceOverrideAction = SlotContextAction.rememberEditPriceOverride(subsystem.type)

    val ship = subsystem.fit.ship
    val contextMenuActions =
        remember(subsystem, ship, actions, clipboardManager, windowManager, editPriceOverrideAction) {
            listOf(
                SlotContextAction.showInfo(windowManager, subsystem),
                SlotContextAction.separator,
                SlotContextAction.copyToClipboard(clipboardManager, subsystem::clipboardText),
                pasteSubsystem,
                SlotContextAction.separator,
                editPriceOverrideAction,
            )
        }

    SlotRow(
        modifier = Modifier.testTag(compositionTag),
        keyShortcuts =
            Modifier.carouselShortcuts(
                carousel,
                subsystem.type,
                setItemType = remember(actions) { { type: SubsystemType -> actions.setSubsystem(type, true) } },
            ),
        contextMenuActions = contextMenuActions,
        illegalFittingReason = subsystem.illegalFittingReason,
        editor =
            { onEditingCompleted ->
                val onSubsystemSelected =
                    remember(actions, onEditingCompleted) {
                        { type: SubsystemType ->
                            actions.setSubsystem(type)
                            // The editor is closed only after the new subsystem has been set.
                            onEditingCompleted()
                        }
                    }
                SubsystemSelectorRow(subsystemKind, carousel, onSubsystemSelected, onEditingCancelled = onEditingCompleted)
            },
        content = { SubsystemSlotContent(subsystem, carousel) },
    )
}

/**
 * @return number of rows
 */
@Composable
fun GridScope.SubsystemsSection(
    firstRowIndex: Int,
    isFirst: Boolean,
    fit: Fit,
): Int {
    // A fit without subsystems emits nothing and uses zero rows.
    val subsystemByKind = fit.subsystemByKind ?: return 0
    var rowIndex = firstRowIndex

    // The title takes the first row, and the post-increment moves the subsystem rows below it.
    SectionTitleRow(rowIndex++, isFirst, AnnotatedString("Subsystems"))

    val undoRedoQueue = localFitEditorUndoRedoQueue.current

    for (kind in SubsystemType.Kind.entries) {
        inRow(rowIndex++) {
            // The !! assumes the map has an entry for every kind.
            val subsystem = subsystemByKind[kind]!!
            // Remembered per fit and undo queue, so the actions object stays the same across
            // recompositions and the remember calls keyed on it in SubsystemRow keep their cached
            // lambdas.
            val actions = remember(fit, undoRedoQueue) {
                SubsystemActions { newType, openEditor ->
                    val editActions = fitEditorEditActions(fit, undoRedoQueue)
                    if (!openEditor) {
                        // editFit builds the action and performs it. A null action means there is
                        // nothing to do.
                        editActions.editFit { setSubsystemAction(fit, newType) }
                    } else {
                        // performEdit runs the action, then runs the block that opens the context
                        // menu for the previous item.
                        editActions.performEdit(setSubsystemAction(fit, newType)) {
                            editActions.openContextMenuForPreviousItem()
                        }
                    }
                }
            }
            SubsystemRow(subsystem, actions)
        }
    }

    // The result counts the title row plus one row per kind. Starting at row 10 with k kinds,
    // rowIndex ends at 11 + k and the function returns k + 1.
    return rowIndex - firstRowIndex
}
