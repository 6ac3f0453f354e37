/*
 * Builds the fit editor's sections for implants, boosters, environments, the tactical mode and
 * drones, along with the undoable actions behind them. Implants, boosters and environments share
 * one generic section driven by an ItemKind, which bundles how that kind is listed, added,
 * removed, replaced, enabled, suggested and shown. Actions keep no item objects. They capture
 * snapshots, such as the type, the enabled state, or a drone group's size and activity, and find
 * the live item again by type or index when they run, so they still work after an undo or redo has
 * re-created the items. Each section returns its row count, 0 when hidden, so the editor can stack
 * the next one under it.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import compose.widgets.GridScope
import eve.data.BoosterType
import eve.data.DroneType
import eve.data.EnvironmentType
import eve.data.EveItemType
import eve.data.ImplantType
import eve.data.TacticalModeType
import ixlavik.IxlavikContext
import ixlavik.fitting.Booster
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Environment
import ixlavik.fitting.EveItem
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine.ModificationScope
import ixlavik.fitting.Implant
import ixlavik.localIxlavikWindowManager
import ixlavik.ui.Icons
import ixlavik.ui.fiteditor.effectcolumn.displayedBoosterEffect
import ixlavik.ui.fiteditor.effectcolumn.displayedDroneEffect
import ixlavik.ui.fiteditor.effectcolumn.displayedImplantEffect
import ixlavik.ui.shortName
import ixlavik.ui.widgets.SlotRow
import ixlavik.ui.widgets.TextAndTooltip
import ixlavik.utils.onEmptyQueryReturn

/**
 * A list of items of a fit that are added, replaced and removed by type, such as implants.
 */
private class ItemKind<T : EveItemType, I : EveItem<T>>(
    val title: String,
    val placeholder: String,
    val items: (Fit) -> List<I>,
    val add: ModificationScope.(Fit, T, enabled: Boolean) -> Unit,
    val remove: ModificationScope.(Fit, I) -> Unit,
    // The item a new one replaces (e.g. the implant in the same slot)
    val replaced: (Fit, T) -> I?,
    val isEnabled: ((I) -> Boolean)? = null,
    val setEnabled: (ModificationScope.(I, Boolean) -> Unit)? = null,
    val autoSuggest: @Composable (Fit) -> suspend (String) -> List<T>,
    val carousel: @Composable (T) -> Carousel<T>,
    val effect: @Composable (Fit, I) -> TextAndTooltip? = { _, _ -> null },
    val parse: (EveItemType) -> T?,
)

/**
 * What an action needs to re-create an item: its type and its enabled state.
 */
private class ItemSnapshot<T>(val type: T, val enabled: Boolean)

/**
 * Kinds without isEnabled, such as environments, always snapshot as enabled.
 */
private fun <T : EveItemType, I : EveItem<T>> ItemKind<T, I>.snapshot(item: I) = ItemSnapshot(item.type, isEnabled?.invoke(item) ?: true)

/**
 * Builds the action that swaps old for an item of newType: a null old only adds, and a null
 * newType only removes. The new item takes the old one's enabled state, or is enabled when there
 * was no old one. Returns null when both types are equal, including both null, so choosing the
 * current type adds nothing to the history.
 */
private fun <T : EveItemType, I : EveItem<T>> ItemKind<T, I>.replaceAction(fit: Fit, old: I?, newType: T?): FitEditingAction? {
    val oldSnapshot = old?.let(::snapshot)
    val newSnapshot = newType?.let { ItemSnapshot(it, oldSnapshot?.enabled ?: true) }
    if (oldSnapshot?.type == newSnapshot?.type) return null
    fun ModificationScope.replace(from: ItemSnapshot<T>?, to: ItemSnapshot<T>?) {
        // Removes the first item of the snapshot's type found when the action runs, then adds the
        // target, and revert swaps the two snapshots. For example, replacing a disabled implant A
        // with B removes A and adds B disabled; undo removes B and adds A disabled again.
        from?.let { snapshot -> items(fit).firstOrNull { it.type == snapshot.type }?.let { remove(fit, it) } }
        to?.let { add(fit, it.type, it.enabled) }
    }
    return fitEditingAction(perform = { replace(oldSnapshot, newSnapshot) }, revert = { replace(newSnapshot, oldSnapshot) })
}

/**
 * Only for kinds that have both isEnabled and setEnabled. The state is captured when the action is
 * built, so perform sets its opposite and revert sets it back.
 */
private fun <T : EveItemType, I : EveItem<T>> ItemKind<T, I>.toggleEnabledAction(fit: Fit, item: I): FitEditingAction {
    val type = item.type
    val enabled = isEnabled!!(item)
    // Finds the item by type when the action runs; if no item of that type exists, nothing
    // changes.
    fun ModificationScope.set(value: Boolean) = items(fit).firstOrNull { it.type == type }?.let { setEnabled!!(it, value) }
    return fitEditingAction(perform = { set(!enabled) }, revert = { set(enabled) })
}

/**
 * Records only the types whose state differs from the target, so undo restores just those. For
 * example, with A on, B off and a target of on, perform turns B on and revert turns only B off.
 * Returns null when every item already matches.
 */
private fun <T : EveItemType, I : EveItem<T>> ItemKind<T, I>.setAllEnabledAction(fit: Fit, enabled: Boolean): FitEditingAction? {
    val types = items(fit).filter { isEnabled!!(it) != enabled }.map { it.type }
    if (types.isEmpty()) return null
    fun ModificationScope.set(value: Boolean) = items(fit).filter { it.type in types }.forEach { setEnabled!!(it, value) }
    return fitEditingAction(perform = { set(enabled) }, revert = { set(!enabled) })
}

/**
 * @return number of rows
 */
@Composable
private fun <T : EveItemType, I : EveItem<T>> GridScope.ItemSection(firstRowIndex: Int, isFirst: Boolean, fit: Fit, kind: ItemKind<T, I>): Int {
    var rowIndex = firstRowIndex
    val editActions = fitEditorEditActions(fit, localFitEditorUndoRedoQueue.current)
    SectionTitleRow(rowIndex++, isFirst, AnnotatedString(kind.title)) {
        // The all-on and all-off icons appear only for kinds that can be toggled, and only when
        // the list is not empty.
        if ((kind.setEnabled != null) && kind.items(fit).isNotEmpty())
            SetAllEnabledIcons { enabled -> editActions.editFit { kind.setAllEnabledAction(fit, enabled) } }
    }
    // One row per item, followed by an empty row for adding. For example, 2 implants give 4 rows
    // with the title.
    for (item in kind.items(fit))
        inRow(rowIndex++) { ItemRow(fit, kind, item) }
    inRow(rowIndex++) { ItemRow(fit, kind, null) }
    return rowIndex - firstRowIndex
}

@Composable
private fun <T : EveItemType, I : EveItem<T>> GridScope.ItemRow(fit: Fit, kind: ItemKind<T, I>, item: I?) {
    val editActions = fitEditorEditActions(fit, localFitEditorUndoRedoQueue.current)
    val clipboardManager = LocalClipboardManager.current
    val windowManager = localIxlavikWindowManager.current
    // On an item row the new type replaces that item. On the empty row it replaces whatever
    // kind.replaced finds for the type, such as the implant in the same slot, or simply adds when
    // nothing is found.
    val setType = { type: T -> editActions.editFit { kind.replaceAction(fit, item ?: kind.replaced(fit, type), type) } }
    // parse turns a type of another kind into null, so only types of this kind are passed on.
    val paste = SlotContextAction.pasteFromClipboard(clipboardManager, { itemTypeFromClipboard(it)?.let(kind.parse) }, setType)
    // Only existing items get a carousel; the empty row has none.
    val carousel = item?.let { kind.carousel(it.type) }
    // On an item row, the carousel's key shortcuts step through types by calling setType, so each
    // step is a separate undoable edit.
    SlotRow(
        keyShortcuts = if ((item == null) || (carousel == null)) Modifier else Modifier.carouselShortcuts(carousel, item.type, setType),
        contextMenuActions = if (item == null) listOf(paste) else listOf(
            SlotContextAction.showInfo(windowManager, item),
            SlotContextAction.separator,
            SlotContextAction.copyToClipboard(clipboardManager, item::clipboardText),
            paste,
            SlotContextAction.separator,
            SlotContextAction.remove { editActions.editFit { kind.replaceAction(fit, item, null) } },
            SlotContextAction.separator,
            SlotContextAction.rememberEditPriceOverride(item.type),
        ),
        illegalFittingReason = item?.illegalFittingReason(tournamentRulesInUse),
        editor = { onEditingCompleted ->
            ItemTypeSelectorRow(kind.autoSuggest(fit), kind.placeholder, onEditingCompleted) { type ->
                setType(type)
            }
        },
    ) {
        // The empty row shows only the placeholder, spanning from the name column to the last
        // column.
        if (item == null) {
            cell(GridCols.NAME, span = GridCols.LAST - GridCols.NAME + 1) { DimText(kind.placeholder) }
            return@SlotRow
        }
        // The state icon appears only for kinds with an enabled state, and a click toggles it as
        // an undoable edit.
        val isEnabled = kind.isEnabled
        if (isEnabled != null) {
            cell(GridCols.STATE_ICON) {
                Icons.ItemEnabledState(
                    isEnabled(item),
                    Modifier.size(16.dp).clickable { editActions.editFit { kind.toggleEnabledAction(fit, item) } },
                )
            }
        }
        cell(GridCols.TYPE_ICON) { TypeIconCellContent(item) }
        cell(GridCols.NAME, span = GridCols.EFFECT - GridCols.NAME) {
            // carousel is not null here, because item is not null past the early return.
            CarouselSlotContent(carousel!!, item.type, Modifier.fillMaxWidth(), displayText = { it.name }, onItemChanged = setType)
        }
        // Kinds without an effect lambda get null from the default, so this cell stays empty for
        // them.
        cell(GridCols.EFFECT) { TextAndTooltipCell(kind.effect(fit, item)) }
        PriceCell(item.type)
    }
}

/**
 * A new implant replaces the one in the same slot. It is fitted first, then given the snapshot's
 * enabled state.
 */
private val implantKind = ItemKind<ImplantType, Implant>(
    title = "Implants",
    placeholder = "Implant",
    items = { it.implants.all },
    add = { fit, type, enabled -> setImplantEnabled(fitImplant(fit, type), enabled) },
    remove = { fit, implant -> removeImplant(fit, implant) },
    replaced = { fit, type -> fit.implants.all.firstOrNull { it.type.slot == type.slot } },
    isEnabled = { it.enabled },
    setEnabled = { implant, enabled -> setImplantEnabled(implant, enabled) },
    autoSuggest = { IxlavikContext.autoSuggest.implantTypes },
    carousel = { rememberImplantCarousel(it, tournamentRulesInUse) },
    effect = { fit, implant -> displayedImplantEffect(fit, implant) },
    parse = { it as? ImplantType },
)

/**
 * Boosters follow the same pattern as implants, replacing the booster in the same slot.
 */
private val boosterKind = ItemKind<BoosterType, Booster>(
    title = "Boosters",
    placeholder = "Booster",
    items = { it.boosters.all },
    add = { fit, type, enabled -> setBoosterEnabled(fitBooster(fit, type), enabled) },
    remove = { fit, booster -> removeBooster(fit, booster) },
    replaced = { fit, type -> fit.boosters.all.firstOrNull { it.type.slot == type.slot } },
    isEnabled = { it.enabled },
    setEnabled = { booster, enabled -> setBoosterEnabled(booster, enabled) },
    autoSuggest = { IxlavikContext.autoSuggest.boosterTypes },
    carousel = { rememberBoosterCarousel(it, tournamentRulesInUse) },
    effect = { fit, booster -> displayedBoosterEffect(fit, booster) },
    parse = { it as? BoosterType },
)

/**
 * Environments replace nothing, so a new one is always added beside the others. With no isEnabled
 * they have no state icon, and with no effect they leave the effect cell empty.
 */
private val environmentKind = ItemKind<EnvironmentType, Environment>(
    title = "Environment",
    placeholder = "Environment (wormhole, storm…)",
    items = { it.environments },
    add = { fit, type, _ -> addEnvironment(fit, type) },
    remove = { fit, environment -> removeEnvironment(fit, environment) },
    replaced = { _, _ -> null },
    autoSuggest = { IxlavikContext.autoSuggest.environmentTypes },
    carousel = { rememberEnvironmentCarousel(it, tournamentRulesInUse) },
    parse = { it as? EnvironmentType },
)

@Composable
fun GridScope.ImplantsSection(firstRowIndex: Int, isFirst: Boolean, fit: Fit) = ItemSection(firstRowIndex, isFirst, fit, implantKind)

@Composable
fun GridScope.BoostersSection(firstRowIndex: Int, isFirst: Boolean, fit: Fit) = ItemSection(firstRowIndex, isFirst, fit, boosterKind)

/**
 * Hidden, returning 0 rows, only when the rules in use have no environments and the fit has none,
 * so environments already on the fit stay visible and can be removed.
 */
@Composable
fun GridScope.EnvironmentsSection(firstRowIndex: Int, isFirst: Boolean, fit: Fit): Int =
    if (!hasEnvironments(tournamentRulesInUse) && fit.environments.isEmpty()) 0 else ItemSection(firstRowIndex, isFirst, fit, environmentKind)

/**
 * Builds the removal offered as a fix for an illegal item. It returns null for any other item
 * type, and then no fix is offered. A drone group is removed by its index in the drone list.
 */
internal fun itemRemovalAction(fit: Fit, item: EveItem<*>): FitEditingAction? = when (item) {
    is Implant -> implantKind.replaceAction(fit, item, null)
    is Booster -> boosterKind.replaceAction(fit, item, null)
    is Environment -> environmentKind.replaceAction(fit, item, null)
    is DroneGroup -> setDroneGroupAction(fit, fit.drones.all.indexOf(item), null)
    else -> null
}

/**
 * @return number of rows
 */
@Composable
fun GridScope.TacticalModeSection(firstRowIndex: Int, isFirst: Boolean, fit: Fit): Int {
    val shipType = fit.ship.type
    // Ships without tactical modes get no section and return 0 rows.
    if (shipType !in IxlavikContext.eveData.tacticalModeTypesByShipType) return 0
    SectionTitleRow(firstRowIndex, isFirst, AnnotatedString("Tactical Mode"))
    inRow(firstRowIndex + 1) {
        val editActions = fitEditorEditActions(fit, localFitEditorUndoRedoQueue.current)
        val windowManager = localIxlavikWindowManager.current
        val tacticalMode = fit.tacticalMode
        val carousel = rememberTacticalModeCarousel(shipType)
        // prev is read when the callback runs. No action is made when the mode is unchanged, and
        // revert may set a null mode when the ship had none before.
        val setMode = { type: TacticalModeType ->
            val prev = fit.tacticalMode?.type
            editActions.editFit {
                if (prev == type) null
                else fitEditingAction(perform = { setTacticalMode(fit, type) }, revert = { setTacticalMode(fit, prev) })
            }
        }
        SlotRow(
            keyShortcuts = if (tacticalMode == null) Modifier else Modifier.carouselShortcuts(carousel, tacticalMode.type, setMode),
            contextMenuActions = listOfNotNull(tacticalMode?.let { SlotContextAction.showInfo(windowManager, it) }),
            editor = { onEditingCompleted ->
                ItemSelectorRow(
                    autoSuggest = remember(shipType, carousel) {
                        // An empty query lists the carousel's modes, so the choices show before
                        // anything is typed.
                        IxlavikContext.autoSuggest.tacticalModes(shipType).onEmptyQueryReturn { carousel.items }
                    },
                    onItemSelected = { type ->
                        setMode(type)
                        onEditingCompleted()
                    },
                    onEditingCancelled = onEditingCompleted,
                    itemDisplayText = { it.shortName() },
                    suggestedItemContent = { type, _ -> DefaultSuggestedEveItemTypeIcon(type) },
                    placeholder = "Tactical mode",
                )
            },
        ) {
            if (tacticalMode == null) {
                cell(GridCols.NAME, span = GridCols.LAST - GridCols.NAME + 1) { DimText("No tactical mode") }
                return@SlotRow
            }
            cell(GridCols.TYPE_ICON) { TypeIconCellContent(tacticalMode) }
            cell(GridCols.NAME, span = GridCols.LAST - GridCols.NAME + 1) {
                CarouselSlotContent(carousel, tacticalMode.type, Modifier.fillMaxWidth(), displayText = { it.shortName() }, onItemChanged = setMode)
            }
        }
    }
    // Always the title row plus the one mode row.
    return 2
}

/**
 * What an action needs to re-create a drone group: its type, its size and whether it is active.
 */
private class DroneSnapshot(val type: DroneType, val size: Int, val active: Boolean)

private fun DroneGroup.snapshot() = DroneSnapshot(type, size, isActive)

/**
 * Sets the drone group at [index] (adding one at the end when [index] is the group count); a null
 * snapshot removes it.
 */
private fun ModificationScope.setDroneGroupAt(fit: Fit, index: Int, snapshot: DroneSnapshot?) {
    /**
     * The old group is removed first, so the added group takes the same position in the list.
     */
    fit.drones.all.getOrNull(index)?.let { removeDroneGroup(fit, it) }
    if (snapshot != null)
        setDroneGroupActive(addDroneGroup(fit, snapshot.type, snapshot.size, index), snapshot.active)
}

private fun setDroneGroupAction(fit: Fit, index: Int, new: DroneSnapshot?): FitEditingAction {
    // Snapshotted when the action is built. When index is past the last group, prev is null, so
    // revert removes the group that perform added. Unlike the other builders, this one never
    // returns null.
    val prev = fit.drones.all.getOrNull(index)?.snapshot()
    return fitEditingAction(perform = { setDroneGroupAt(fit, index, new) }, revert = { setDroneGroupAt(fit, index, prev) })
}

/**
 * How many drones of the type a new group has: up to 5, as many as the free bandwidth, drone bay
 * and active-drone count allow, and at least 1.
 */
fun defaultDroneGroupSize(fit: Fit, droneType: DroneType): Int {
    // Each limit truncates free capacity divided by the drone's use, and a drone that uses no
    // bandwidth or volume isn't limited by it. For example, 25 Mbit/s free with 10 Mbit/s drones
    // gives 2, a 100 m³ bay with 5 m³ drones gives 20, and 5 free active slots give 5, so the size
    // is min(5, 2, 20, 5) = 2. Exhausted or overused resources still give 1.
    val byBandwidth = if (droneType.bandwidthUsed > 0) (fit.drones.bandwidth.available / droneType.bandwidthUsed).toInt() else 5
    val byVolume = if (droneType.volume > 0) (fit.drones.capacity.available / droneType.volume).toInt() else 5
    val byCount = fit.drones.activeCount.available.toInt()
    return minOf(5, byBandwidth, byVolume, byCount).coerceAtLeast(1)
}

/**
 * @return number of rows
 */
@Composable
fun GridScope.DronesSection(firstRowIndex: Int, isFirst: Boolean, fit: Fit): Int {
    // Shown only when the ship has a drone bay or already carries drones.
    if ((fit.drones.capacity.total.toDouble() <= 0) && fit.drones.all.isEmpty()) return 0
    var rowIndex = firstRowIndex
    SectionTitleRow(rowIndex++, isFirst, AnnotatedString("Drones"))
    val groups = fit.drones.all
    // 0..size includes size, so the last row has a null group and is used for adding one.
    for (index in 0..groups.size)
        inRow(rowIndex++) { DroneGroupRow(fit, index, groups.getOrNull(index)) }
    return rowIndex - firstRowIndex
}

@Composable
private fun GridScope.DroneGroupRow(fit: Fit, index: Int, droneGroup: DroneGroup?) {
    val editActions = fitEditorEditActions(fit, localFitEditorUndoRedoQueue.current)
    val clipboardManager = LocalClipboardManager.current
    val windowManager = localIxlavikWindowManager.current
    // Changing the type keeps the group's size and activity. A new group gets the default size and
    // starts active. No action is made when the type is unchanged.
    val setType = { type: DroneType ->
        editActions.editFit {
            val size = droneGroup?.size ?: defaultDroneGroupSize(fit, type)
            if (droneGroup?.type == type) null else setDroneGroupAction(fit, index, DroneSnapshot(type, size, droneGroup?.isActive ?: true))
        }
    }
    // Only the type is taken from the clipboard text, so a pasted amount is dropped, and types
    // that are not drones do nothing.
    val paste = SlotContextAction.pasteFromClipboard(
        clipboardManager,
        { text -> itemTypeAndAmountFromClipboard(text)?.first },
        { type -> (type as? DroneType)?.let(setType) },
    )
    // Only existing groups get a carousel, built from the types offered for this group under the
    // current rules.
    val carousel = droneGroup?.let { Carousel(rememberCarouselDroneTypes(it.type, fit, tournamentRulesInUse)) }
    // Sizes below 1 are ignored. Otherwise the group is re-created at the same index with the new
    // size and the same type and activity.
    fun setSize(size: Int) {
        if ((droneGroup == null) || (size < 1)) return
        editActions.editFit { setDroneGroupAction(fit, index, DroneSnapshot(droneGroup.type, size, droneGroup.isActive)) }
    }
    // Besides the usual slot actions, an existing group offers mutation actions aimed at its
    // index.
    SlotRow(
        keyShortcuts = if ((droneGroup == null) || (carousel == null)) Modifier else Modifier.carouselShortcuts(carousel, droneGroup.type, setType),
        contextMenuActions = if (droneGroup == null) listOf(paste) else listOf(
            SlotContextAction.showInfo(windowManager, droneGroup),
            SlotContextAction.separator,
            SlotContextAction.copyToClipboard(clipboardManager) { "${droneGroup.name} x${droneGroup.size}" },
            paste,
            SlotContextAction.separator,
            SlotContextAction.addOne { setSize(droneGroup.size + 1) },
            SlotContextAction.removeOne { setSize(droneGroup.size - 1) },
            SlotContextAction.remove { editActions.editFit { setDroneGroupAction(fit, index, null) } },
            SlotContextAction.separator,
            SlotContextAction.rememberEditPriceOverride(droneGroup.type),
        ) + mutationContextActions(DroneMutationTarget(fit, index), droneGroup.type, editActions),
        illegalFittingReason = droneGroup?.illegalFittingReason(tournamentRulesInUse),
        editor = { onEditingCompleted ->
            ItemTypeSelectorRow(IxlavikContext.autoSuggest.rememberForDroneTypes(fit), "Drone", onEditingCompleted) { type ->
                setType(type)
            }
        },
    ) {
        // The empty row shows only the placeholder, spanning from the name column to the last
        // column.
        if (droneGroup == null) {
            cell(GridCols.NAME, span = GridCols.LAST - GridCols.NAME + 1) { DimText("Drone") }
            return@SlotRow
        }
        // A click on the state icon flips the group's activity as an undoable edit that re-creates
        // the group at its index.
        cell(GridCols.STATE_ICON) {
            Icons.DroneGroupState(
                droneGroup.isActive,
                Modifier.size(16.dp).clickable {
                    editActions.editFit {
                        setDroneGroupAction(fit, index, DroneSnapshot(droneGroup.type, droneGroup.size, !droneGroup.isActive))
                    }
                },
            )
        }
        cell(GridCols.TYPE_ICON) { TypeIconCellContent(droneGroup) }
        cell(GridCols.NAME, span = GridCols.EFFECT - GridCols.NAME) {
            // carousel is not null here, because droneGroup is not null past the early return; the
            // display text includes the group size.
            CarouselSlotContent(
                carousel!!,
                droneGroup.type,
                Modifier.fillMaxWidth(),
                displayText = { droneGroupDisplayText(droneGroup.size, it) },
                onItemChanged = setType,
            )
        }
        cell(GridCols.EFFECT) { TextAndTooltipCell(displayedDroneEffect(fit, droneGroup)) }
        // The group size is passed to the price cell along with the drone type.
        PriceCell(droneGroup.type, amount = droneGroup.size)
    }
}
