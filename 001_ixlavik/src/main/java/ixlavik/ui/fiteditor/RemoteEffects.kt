/*
 * Builds the Remote Effects section of the fit-editor grid. It has rows for other fits that apply
 * command, friendly or hostile effects to this fit, rows for remote modules and drone groups, and
 * one add row for each fit-effect kind. Every click, removal or addition goes through editFit with
 * a perform/revert FitEditingAction built here, so it can be undone. The kind helpers map each
 * RemoteFitEffectKind to its engine add and remove calls and its effect list, which lets the rest
 * of the code treat the three kinds the same way. New effects come from an auto-suggest that lists
 * other fits and, for friendly or hostile kinds, modules and drones.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import compose.widgets.GridScope
import eve.data.DroneType
import eve.data.ModuleOrDroneType
import eve.data.ModuleType
import ixlavik.IxlavikContext
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine.ModificationScope
import ixlavik.fitting.Module
import ixlavik.fitting.RemoteEffect
import ixlavik.localIxlavikWindowManager
import ixlavik.ui.Icons
import ixlavik.ui.widgets.SlotRow
import kotlinx.coroutines.runBlocking

/**
 * Each kind's display name labels its rows and suggestions.
 */
private enum class RemoteFitEffectKind(val displayName: String) { COMMAND("Command"), FRIENDLY("Friendly"), HOSTILE("Hostile") }

/**
 * Adding, removing and listing fit effects all branch on the kind, mapping it to the matching
 * engine call or effect list.
 */
private fun ModificationScope.addRemoteFitEffect(kind: RemoteFitEffectKind, target: Fit, source: Fit) = when (kind) {
    RemoteFitEffectKind.COMMAND -> addCommandEffect(target, source)
    RemoteFitEffectKind.FRIENDLY -> addFriendlyEffect(target, source)
    RemoteFitEffectKind.HOSTILE -> addHostileEffect(target, source)
}

private fun ModificationScope.removeRemoteFitEffect(kind: RemoteFitEffectKind, target: Fit, source: Fit) = when (kind) {
    RemoteFitEffectKind.COMMAND -> removeCommandEffect(target, source)
    RemoteFitEffectKind.FRIENDLY -> removeFriendlyEffect(target, source)
    RemoteFitEffectKind.HOSTILE -> removeHostileEffect(target, source)
}

private fun Fit.remoteFitEffects(kind: RemoteFitEffectKind) = when (kind) {
    RemoteFitEffectKind.COMMAND -> remoteEffects.command
    RemoteFitEffectKind.FRIENDLY -> remoteEffects.friendly
    RemoteFitEffectKind.HOSTILE -> remoteEffects.hostile
}

/**
 * Adds a remote effect of the fit; the item added by the last perform is the one a revert removes.
 */
private fun addRemoteEffectAction(fit: Fit, kind: RemoteFitEffectKind, selection: RemoteEffectSelection): FitEditingAction {
    // These hold the item made by the latest perform. A redo after an undo creates a new item, so
    // revert must remove that one; revert requires perform to have run first.
    var module: Module? = null
    var drones: DroneGroup? = null
    return when (selection) {
        is RemoteEffectSelection.Fit -> {
            // Blocks the calling thread until the selected fit's engine fit is available. It runs
            // once, when the action is built, so perform and revert share one source fit.
            val source = runBlocking { IxlavikContext.fits.engineFitOf(selection.fitHandle) }
            fitEditingAction(
                perform = { addRemoteFitEffect(kind, fit, source) },
                revert = { removeRemoteFitEffect(kind, fit, source) },
            )
        }
        is RemoteEffectSelection.Module -> fitEditingAction(
            perform = { module = addModuleEffect(fit, selection.moduleType) },
            revert = { removeModuleEffect(fit, module!!) },
        )
        is RemoteEffectSelection.Drone -> fitEditingAction(
            perform = { drones = addDroneEffect(fit, selection.droneType, selection.amount) },
            revert = { removeDroneEffect(fit, drones!!) },
        )
    }
}

/**
 * Undo adds the effect again from the same source fit and restores its enabled flag on the newly
 * added effect.
 */
private fun removeRemoteFitEffectAction(fit: Fit, kind: RemoteFitEffectKind, effect: RemoteEffect): FitEditingAction {
    val source = effect.source
    val enabled = effect.enabledState.enabled
    return fitEditingAction(
        perform = { removeRemoteFitEffect(kind, fit, source) },
        revert = { setRemoteEffectEnabled(addRemoteFitEffect(kind, fit, source), enabled) },
    )
}

private fun removeRemoteModuleAction(fit: Fit, module: Module): FitEditingAction {
    // Tracks the module instance currently in the fit. Revert adds a new module of the same type
    // with the original state and stores it, so a redo after undo removes that new module rather
    // than the already removed original.
    var current = module
    return fitEditingAction(
        perform = { removeModuleEffect(fit, current) },
        revert = { current = addModuleEffect(fit, module.type).also { setModuleState(it, module.state) } },
    )
}

private fun removeRemoteDronesAction(fit: Fit, droneGroup: DroneGroup): FitEditingAction {
    // Tracks the drone group in the same way: revert adds a group of the same type and size with
    // the original active flag, and a redo removes that group.
    var current = droneGroup
    return fitEditingAction(
        perform = { removeDroneEffect(fit, current) },
        revert = { current = addDroneEffect(fit, droneGroup.type, droneGroup.size).also { setDroneGroupActive(it, droneGroup.isActive) } },
    )
}

private fun toggleRemoteFitEffectAction(fit: Fit, kind: RemoteFitEffectKind, effect: RemoteEffect): FitEditingAction {
    val source = effect.source
    val enabled = effect.enabledState.enabled
    // Finds the effect by source each time it runs, because a remove and re-add can replace the
    // effect object; it does nothing if no effect from that source exists.
    fun ModificationScope.set(value: Boolean) =
        fit.remoteFitEffects(kind).firstOrNull { it.source == source }?.let { setRemoteEffectEnabled(it, value) }
    // The enabled flag is captured when the action is built, so perform flips it and revert
    // restores that captured value.
    return fitEditingAction(perform = { set(!enabled) }, revert = { set(enabled) })
}

/**
 * @return number of rows
 */
@Composable
fun GridScope.RemoteEffectsSection(firstRowIndex: Int, isFirst: Boolean, fit: Fit): Int {
    // Rows run in order: title, fit effects grouped by kind in enum order, then modules, drones
    // and the three add rows. A title with two fit effects and one module returns 1 + 2 + 1 + 3 =
    // 7.
    var rowIndex = firstRowIndex
    SectionTitleRow(rowIndex++, isFirst, AnnotatedString("Remote Effects"))
    for (kind in RemoteFitEffectKind.entries) {
        for (effect in fit.remoteFitEffects(kind))
            inRow(rowIndex++) { RemoteFitEffectRow(fit, kind, effect) }
    }
    for (module in fit.remoteEffects.modules)
        inRow(rowIndex++) { RemoteModuleRow(fit, module) }
    for (droneGroup in fit.remoteEffects.drones)
        inRow(rowIndex++) { RemoteDronesRow(fit, droneGroup) }
    for (kind in RemoteFitEffectKind.entries)
        inRow(rowIndex++) { AddRemoteEffectRow(fit, kind) }
    return rowIndex - firstRowIndex
}

@Composable
private fun GridScope.RemoteFitEffectRow(fit: Fit, kind: RemoteFitEffectKind, effect: RemoteEffect) {
    val editActions = fitEditorEditActions(fit, localFitEditorUndoRedoQueue.current)
    val source = effect.source
    // Shows the saved fit's name, or falls back to the ship name when the handle lookup throws.
    val sourceName = runCatching { IxlavikContext.fits.handleOf(source).name }.getOrDefault(source.ship.name)
    SlotRow(
        contextMenuActions = listOf(SlotContextAction.remove { editActions.editFit { removeRemoteFitEffectAction(fit, kind, effect) } }),
        editor = null,
    ) {
        cell(GridCols.STATE_ICON) {
            Icons.ItemEnabledState(
                effect.enabledState.enabled,
                Modifier.size(16.dp).clickable { editActions.editFit { toggleRemoteFitEffectAction(fit, kind, effect) } },
            )
        }
        cell(GridCols.TYPE_ICON) { TypeIconCellContent(source.ship) }
        // The name spans every column from NAME up to the EFFECT column.
        cell(GridCols.NAME, span = GridCols.EFFECT - GridCols.NAME) { Text("$sourceName (${source.ship.name})", maxLines = 1) }
        cell(GridCols.EFFECT) { Text("${kind.displayName} fit") }
    }
}

@Composable
private fun GridScope.RemoteModuleRow(fit: Fit, module: Module) {
    val editActions = fitEditorEditActions(fit, localFitEditorUndoRedoQueue.current)
    val windowManager = localIxlavikWindowManager.current
    SlotRow(
        contextMenuActions = listOf(
            SlotContextAction.showInfo(windowManager, module),
            SlotContextAction.remove { editActions.editFit { removeRemoteModuleAction(fit, module) } },
        ),
        editor = null,
    ) {
        cell(GridCols.STATE_ICON) {
            // The state read at composition is the base for the click: the next state is worked
            // out from it, and undo goes back to it.
            val state = module.state
            Icons.ModuleState(
                state,
                Modifier.size(16.dp).clickable {
                    val next = nextModuleState(module.type, state)
                    editActions.editFit {
                        fitEditingAction(perform = { setModuleState(module, next) }, revert = { setModuleState(module, state) })
                    }
                },
            )
        }
        cell(GridCols.TYPE_ICON) { TypeIconCellContent(module) }
        cell(GridCols.NAME, span = GridCols.EFFECT - GridCols.NAME) { Text(module.name, maxLines = 1) }
        // The label comes from whether the module type is offensive.
        cell(GridCols.EFFECT) { Text(if (IxlavikContext.eveData.isOffensive(module.type)) "Hostile module" else "Friendly module") }
    }
}

@Composable
private fun GridScope.RemoteDronesRow(fit: Fit, droneGroup: DroneGroup) {
    val editActions = fitEditorEditActions(fit, localFitEditorUndoRedoQueue.current)
    val windowManager = localIxlavikWindowManager.current
    SlotRow(
        contextMenuActions = listOf(
            SlotContextAction.showInfo(windowManager, droneGroup),
            SlotContextAction.remove { editActions.editFit { removeRemoteDronesAction(fit, droneGroup) } },
        ),
        editor = null,
    ) {
        cell(GridCols.STATE_ICON) {
            // The active flag read at composition is flipped by perform and restored by revert.
            val active = droneGroup.isActive
            Icons.DroneGroupState(
                active,
                Modifier.size(16.dp).clickable {
                    editActions.editFit {
                        fitEditingAction(perform = { setDroneGroupActive(droneGroup, !active) }, revert = { setDroneGroupActive(droneGroup, active) })
                    }
                },
            )
        }
        cell(GridCols.TYPE_ICON) { TypeIconCellContent(droneGroup) }
        cell(GridCols.NAME, span = GridCols.EFFECT - GridCols.NAME) { Text(droneGroupDisplayText(droneGroup.size, droneGroup.type), maxLines = 1) }
        cell(GridCols.EFFECT) { Text(if (IxlavikContext.eveData.isOffensive(droneGroup.type)) "Hostile drones" else "Friendly drones") }
    }
}

@Composable
private fun GridScope.AddRemoteEffectRow(fit: Fit, kind: RemoteFitEffectKind) {
    val editActions = fitEditorEditActions(fit, localFitEditorUndoRedoQueue.current)
    // Created once for each row instance and reused across recompositions.
    val rowContent = remember { RemoteEffectSelectorRowContent(IxlavikContext.eveData) }
    val placeholder = when (kind) {
        RemoteFitEffectKind.COMMAND -> "Command fit"
        RemoteFitEffectKind.FRIENDLY -> "Friendly fit, module or drone"
        RemoteFitEffectKind.HOSTILE -> "Hostile fit, module or drone"
    }
    SlotRow(
        editor = { onEditingCompleted ->
            val autoSuggest = remember(fit, kind) { remoteEffectAutoSuggest(fit, kind) }
            ItemSelectorRow(
                autoSuggest = autoSuggest,
                onItemSelected = { selection ->
                    editActions.editFit { addRemoteEffectAction(fit, kind, selection) }
                    onEditingCompleted()
                },
                onEditingCancelled = onEditingCompleted,
                itemDisplayText = ::remoteEffectSelectionText,
                suggestedItemContent = { selection, _ -> rowContent(this, selection, kind.displayName) },
                placeholder = placeholder,
                showItemText = false,
            )
        },
    ) {
        // When not editing, the row shows the dimmed placeholder across all columns from NAME to
        // LAST.
        cell(GridCols.NAME, span = GridCols.LAST - GridCols.NAME + 1) { DimText(placeholder) }
    }
}

private fun remoteEffectSelectionText(selection: RemoteEffectSelection) = when (selection) {
    is RemoteEffectSelection.Fit -> selection.fitHandle.name
    is RemoteEffectSelection.Module -> selection.moduleType.name
    is RemoteEffectSelection.Drone -> droneGroupDisplayText(selection.amount, selection.droneType)
}

private fun remoteEffectAutoSuggest(fit: Fit, kind: RemoteFitEffectKind): suspend (String) -> List<RemoteEffectSelection> {
    val fits = IxlavikContext.fits
    // Null when the fit has no handle, in which case no fit is excluded. Otherwise the fit itself
    // is never offered as its own source.
    val thisHandle = runCatching { fits.handleOf(fit) }.getOrNull()
    // Command effects come only from fits, so that kind has no module or drone provider.
    val modulesAndDrones = when (kind) {
        RemoteFitEffectKind.COMMAND -> null
        RemoteFitEffectKind.FRIENDLY -> IxlavikContext.autoSuggest.friendlyModulesAndDrones
        RemoteFitEffectKind.HOSTILE -> IxlavikContext.autoSuggest.hostileModulesAndDrones
    }
    return { query ->
        val text = query.trim()
        // A blank query lists no fits. Other fits match case-insensitively by name and are sorted
        // by name.
        val matchingFits = if (text.isEmpty()) emptyList() else fits.handles
            .filter { it != thisHandle && it.name.contains(text, ignoreCase = true) }
            .sortedBy { it.name }
            .map { RemoteEffectSelection.Fit(it) }
        // Module and drone suggestions get the untrimmed query. Drone suggestions always carry an
        // amount of 5, and any other type is dropped.
        val items = modulesAndDrones?.invoke(query).orEmpty().mapNotNull { type: ModuleOrDroneType ->
            when (type) {
                is ModuleType -> RemoteEffectSelection.Module(type)
                is DroneType -> RemoteEffectSelection.Drone(type, 5)
                else -> null
            }
        }
        // Fit suggestions come before modules and drones.
        matchingFits + items
    }
}
