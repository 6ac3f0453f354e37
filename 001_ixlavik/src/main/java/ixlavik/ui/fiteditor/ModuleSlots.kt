/*
 * Builds the fit editor's module slot rows and the undoable edits behind them. moduleSlotGroups
 * splits the slots of one type into single slots and runs of equal modules. ModuleSlotsSection
 * draws a title, then a module row for each group, plus a charge row under it when there is a
 * charge slot. Edits record each slot as a ModuleSnapshot before and after the change, and perform
 * and revert both rebuild slots from these through setSlot. The action builders return null when
 * an edit would change nothing, and rows pass them to editActions.editFit.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.ContentAlpha
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import compose.widgets.GridScope
import eve.data.ChargeType
import eve.data.Effect
import eve.data.ModuleSlotType
import eve.data.ModuleType
import eve.data.asDistance
import ixlavik.IxlavikContext
import ixlavik.TestTags
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.Module
import ixlavik.localIxlavikWindowManager
import ixlavik.ui.Icons
import ixlavik.ui.fiteditor.effectcolumn.displayedModuleEffect
import ixlavik.ui.widgets.SlotRow
import ixlavik.utils.defaultInitialState

/**
 * Two groups are equal only for the same fit, slot type and index list.
 */
class SingleModuleSlot(fit: Fit, override val slotType: ModuleSlotType, slotIndex: Int) : ModuleSlotGroup(fit) {
    override val slotIndices = listOf(slotIndex)
    override val firstSlotIndex get() = slotIndices.first()
    override val slotCount get() = 1

    override fun equals(other: Any?) =
        other is SingleModuleSlot && other.fit == fit && other.slotType == slotType && other.slotIndices == slotIndices

    /**
     * Agrees with equals, because the single index and firstSlotIndex are the same value.
     */
    override fun hashCode() = (fit.hashCode() * 31 + slotType.hashCode()) * 31 + firstSlotIndex
}

/**
 * Consecutive slots holding the same module type, edited together.
 */
class MultiModuleSlot(fit: Fit, override val slotType: ModuleSlotType, override val slotIndices: List<Int>) : ModuleSlotGroup(fit) {
    override val firstSlotIndex get() = slotIndices.first()
    override val slotCount get() = slotIndices.size

    override fun equals(other: Any?) =
        other is MultiModuleSlot && other.fit == fit && other.slotType == slotType && other.slotIndices == slotIndices

    override fun hashCode() = (fit.hashCode() * 31 + slotType.hashCode()) * 31 + slotIndices.hashCode()
}

/**
 * The slots of the type, and those past the ship's slots that still hold a module (after a subsystem
 * switch), with runs of the same module type grouped when [grouped].
 */
fun moduleSlotGroups(fit: Fit, slotType: ModuleSlotType, grouped: Boolean): List<ModuleSlotGroup> {
    // Indices past the ship's slot count are kept only while a module still sits there. For
    // example, 3 low slots and a module left at index 4 give slots [0, 1, 2, 4].
    val count = fit.modules.slotCount(slotType)
    val slots = (0 until count) + fit.modules.all.filter { it.slotType == slotType && it.slotIndex >= count }.map { it.slotIndex }
    if (!grouped) return slots.map { SingleModuleSlot(fit, slotType, it) }
    val groups = mutableListOf<ModuleSlotGroup>()
    var start = 0
    while (start < slots.size) {
        // An empty slot has a null type, so the inner loop never extends it and empty slots always
        // stay single.
        val type = fit.modules.inSlot(slotType, slots[start])?.type
        var end = start + 1
        // A run ends at the first slot with a different type or an empty slot. For example, slots
        // holding A, A, empty, A give [0,1] as one group, then [2] and [3] as singles.
        while ((type != null) && (end < slots.size) && (fit.modules.inSlot(slotType, slots[end])?.type == type))
            end++
        groups.add(if (end - start == 1) SingleModuleSlot(fit, slotType, slots[start]) else MultiModuleSlot(fit, slotType, slots.subList(start, end)))
        start = end
    }
    return groups
}

/**
 * What a module slot holds, enough to fit it again.
 */
private data class ModuleSnapshot(val type: ModuleType, val state: Module.State, val chargeType: ChargeType?)

private fun Module.snapshot() = ModuleSnapshot(type, state, loadedCharge?.type)

/**
 * Removing first means a changed type never meets an occupied slot. State is set before the charge
 * is loaded.
 */
private fun FittingEngine.ModificationScope.setSlot(fit: Fit, slotType: ModuleSlotType, index: Int, snapshot: ModuleSnapshot?) {
    if (fit.modules.inSlot(slotType, index) != null)
        removeModule(fit, slotType, index)
    if (snapshot == null) return
    val module = fitModule(fit, snapshot.type, index)
    setModuleState(module, snapshot.state)
    snapshot.chargeType?.let { setCharge(module, it) }
}

/**
 * Sets the modules of the slots; null removes them.
 */
private fun setModulesAction(fit: Fit, slotType: ModuleSlotType, indices: List<Int>, newSnapshot: (ModuleSnapshot?) -> ModuleSnapshot?): FitEditingAction? {
    // The previous contents are captured when the action is built, so revert restores the slots as
    // they were at that moment.
    val prev = indices.map { fit.modules.inSlot(slotType, it)?.snapshot() }
    val new = prev.map(newSnapshot)
    // Returns null when every slot would end up as it already is, such as fitting the type a slot
    // already holds.
    if (prev == new) return null
    return fitEditingAction(
        perform = { indices.forEachIndexed { i, index -> setSlot(fit, slotType, index, new[i]) } },
        revert = { indices.forEachIndexed { i, index -> setSlot(fit, slotType, index, prev[i]) } },
    )
}

/**
 * Returns the charge only if the new module type can load it, otherwise null.
 */
private fun keptCharge(moduleType: ModuleType, chargeType: ChargeType?) =
    chargeType?.takeIf { it in IxlavikContext.eveData.chargesForModule(moduleType) }

/**
 * A slot already holding the type keeps its state and charge. Any other slot gets the type's
 * default initial state and keeps its old charge only if the new type accepts it.
 */
fun fitModuleAction(fit: Fit, slotType: ModuleSlotType, indices: List<Int>, moduleType: ModuleType) =
    setModulesAction(fit, slotType, indices) { prev ->
        if (prev?.type == moduleType) prev
        else ModuleSnapshot(moduleType, defaultInitialState(moduleType), keptCharge(moduleType, prev?.chargeType))
    }

internal fun removeModulesAction(fit: Fit, slotType: ModuleSlotType, indices: List<Int>) =
    setModulesAction(fit, slotType, indices) { null }

/**
 * Empty slots stay empty. A charge the module cannot load becomes null, so the slot ends up
 * unloaded rather than keeping its old charge.
 */
internal fun setChargeAction(fit: Fit, slotType: ModuleSlotType, indices: List<Int>, chargeType: ChargeType?) =
    setModulesAction(fit, slotType, indices) { prev -> prev?.copy(chargeType = chargeType?.takeIf { keptCharge(prev.type, it) != null }) }

/**
 * Records only states, so the action leaves modules and charges alone. Slots that are empty at
 * apply time are skipped.
 */
private fun setStateAction(fit: Fit, slotType: ModuleSlotType, indices: List<Int>, state: Module.State): FitEditingAction? {
    val prevStates = indices.map { fit.modules.inSlot(slotType, it)?.state }
    fun FittingEngine.ModificationScope.apply(states: List<Module.State?>) = indices.forEachIndexed { i, index ->
        val module = fit.modules.inSlot(slotType, index)
        val moduleState = states[i]
        if ((module != null) && (moduleState != null)) setModuleState(module, moduleState)
    }
    // Null when every occupied slot already has the target state.
    if (prevStates.all { it == state || it == null }) return null
    // Perform gives all slots the one target state, while revert gives each slot back its own
    // earlier state.
    return fitEditingAction(perform = { apply(prevStates.map { state }) }, revert = { apply(prevStates) })
}

/**
 * The states a module can be in, in the order clicking its state icon goes through them.
 */
fun validStates(moduleType: ModuleType): List<Module.State> = buildList {
    // Offline and online are always present. Active requires an activable module, and overloaded
    // also needs an effect in the overload category.
    add(Module.State.OFFLINE)
    add(Module.State.ONLINE)
    if (moduleType.isActivable()) {
        add(Module.State.ACTIVE)
        if (moduleType.effects.any { it.category == Effect.Category.OVERLOAD })
            add(Module.State.OVERLOADED)
    }
}

fun nextModuleState(moduleType: ModuleType, state: Module.State): Module.State {
    val states = validStates(moduleType)
    // Wraps around: with four states, OVERLOADED at index 3 goes to (3+1)%4 = 0, OFFLINE. A state
    // missing from the list has index -1, so it also goes to OFFLINE.
    return states[(states.indexOf(state) + 1) % states.size]
}

private fun slotTitle(slotType: ModuleSlotType) = when (slotType) {
    ModuleSlotType.HIGH -> "High Slots"
    ModuleSlotType.MEDIUM -> "Medium Slots"
    ModuleSlotType.LOW -> "Low Slots"
    ModuleSlotType.RIG -> "Rig Slots"
}

private fun emptySlotText(slotType: ModuleSlotType) = when (slotType) {
    ModuleSlotType.HIGH -> "Empty High Slot"
    ModuleSlotType.MEDIUM -> "Empty Medium Slot"
    ModuleSlotType.LOW -> "Empty Low Slot"
    ModuleSlotType.RIG -> "Empty Rig Slot"
}

@Composable
fun DimText(text: String, modifier: Modifier = Modifier) {
    // Draws the text at disabled alpha on a single line.
    CompositionLocalProvider(LocalContentAlpha provides ContentAlpha.disabled) {
        Text(text, modifier, maxLines = 1)
    }
}

private fun rangeText(module: Module): String? {
    // Zero or missing ranges are left out. Both present give "optimal + falloff", one gives just
    // that distance, and neither gives null.
    val optimal = module.optimalRange?.value?.takeIf { it > 0 }
    val falloff = module.falloffRange?.value?.takeIf { it > 0 }
    return when {
        optimal == null -> falloff?.asDistance()
        falloff == null -> optimal.asDistance()
        else -> "${optimal.asDistance()} + ${falloff.asDistance()}"
    }
}

/**
 * @return number of rows
 */
@Composable
fun GridScope.ModuleSlotsSection(firstRowIndex: Int, isFirst: Boolean, fit: Fit, slotType: ModuleSlotType, grouped: Boolean): Int {
    val groups = moduleSlotGroups(fit, slotType, grouped)
    if (groups.isEmpty()) return 0
    var rowIndex = firstRowIndex
    // The title uses one row before the first slot row.
    SectionTitleRow(rowIndex++, isFirst, AnnotatedString(slotTitle(slotType)))
    for (group in groups) {
        inRow(rowIndex++) { ModuleSlotRow(group) }
        // A charge row comes right after its module row and uses its own row index.
        if (group.hasChargeSlot())
            inRow(rowIndex++) { ChargeSlotRow(group) }
    }
    return rowIndex - firstRowIndex
}

@Composable
private fun GridScope.ModuleSlotRow(group: ModuleSlotGroup) {
    val fit = group.fit
    val slotType = group.slotType
    val indices = group.slotIndices
    // A null module here means the group's slots are empty, which controls the context menu,
    // carousel and cells below.
    val module = group.repModule
    val editActions = fitEditorEditActions(fit, localFitEditorUndoRedoQueue.current)
    val clipboardManager = LocalClipboardManager.current
    val windowManager = localIxlavikWindowManager.current
    val tournamentRules = tournamentRulesInUse
    val setModuleType = { type: ModuleType -> editActions.editFit { fitModuleAction(fit, slotType, indices, type) } }
    // Only the text before the first comma is parsed, which matches the "module, charge" text
    // copied below. Pasting accepts only a module of this slot type that the ship can fit.
    val pasteAction = SlotContextAction.pasteFromClipboard(
        clipboardManager,
        parse = { (itemTypeFromClipboard(it.substringBefore(',')) as? ModuleType)?.takeIf { type -> type.slotType == slotType && fit.ship.canFit(type) } },
        onPaste = setModuleType,
    )
    val contextMenuActions = if (module == null) listOf(pasteAction) else {
        val remove = { editActions.editFit { removeModulesAction(fit, slotType, indices) } }
        val text = { module.name + (module.loadedCharge?.let { ", ${it.name}" } ?: "") }
        listOf(
            SlotContextAction.showInfo(windowManager, module),
            SlotContextAction.separator,
            SlotContextAction.cutToClipboard(clipboardManager, text, remove),
            SlotContextAction.copyToClipboard(clipboardManager, text),
            pasteAction,
            SlotContextAction.separator,
            SlotContextAction.remove(remove),
            SlotContextAction("Add to Cargo") { editActions.editFit { addToCargoAction(fit, mapOf(module.type to indices.size)) } },
            SlotContextAction.separator,
            SlotContextAction.rememberEditPriceOverride(module.type),
        ) + mutationContextActions(ModulesMutationTarget(fit, slotType, indices), module.type, editActions)
    }
    val carousel = if (module == null) null else rememberModuleCarousel(module.type, fit.ship.type, tournamentRules)
    SlotRow(
        modifier = Modifier.testTag(TestTags.FitEditor.moduleSlot(slotType, group.firstSlotIndex)),
        keyShortcuts = if (module == null || carousel == null) Modifier else Modifier.carouselShortcuts(carousel, module.type, setModuleType),
        contextMenuActions = contextMenuActions,
        illegalFittingReason = group.allModules.firstNotNullOfOrNull { it?.illegalFittingReason(tournamentRules) },
        editor = { onEditingCompleted ->
            val autoSuggest = IxlavikContext.autoSuggest.rememberForModules(fit.ship, slotType)
            ItemTypeSelectorRow(autoSuggest, slotTitle(slotType).removeSuffix("s").let { "$it module" }, onEditingCompleted) { type ->
                setModuleType(type)
            }
        },
    ) {
        // An empty slot shows only the dim text, spread from the name column to the last column.
        if (module == null) {
            emptyCell(GridCols.STATE_ICON)
            cell(GridCols.NAME, span = GridCols.LAST - GridCols.NAME + 1) { DimText(emptySlotText(slotType)) }
            return@SlotRow
        }
        cell(GridCols.STATE_ICON) {
            Icons.ModuleState(
                module.state,
                Modifier.size(16.dp).clickable {
                    // The next state is worked out from the shown module's state and applied to
                    // every slot in the group.
                    editActions.editFit { setStateAction(fit, slotType, indices, nextModuleState(module.type, module.state)) }
                },
            )
        }
        cell(GridCols.TYPE_ICON) { TypeIconCellContent(module) }
        cell(GridCols.NAME) {
            // A group of 3 slots shows "3x " before the type name.
            val countPrefix = if (indices.size > 1) "${indices.size}x " else ""
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                CarouselSlotContent(
                    carousel = carousel!!,
                    item = module.type,
                    Modifier.weight(1f),
                    displayText = remember(countPrefix) { { type: ModuleType -> countPrefix + type.name } },
                    onItemChanged = setModuleType,
                )
                SpoolupCyclesIcon(module) { cycles -> editActions.editFit { setSpoolupCyclesAction(fit, slotType, indices, cycles) } }
            }
        }
        // Power and CPU are one module's need times the slot count, and a zero need leaves the
        // cell blank. For example, 2.5 across 2 slots shows "5".
        NumberCell(GridCols.POWER, module.powerNeed.value.takeIf { it > 0 }?.let { (it * indices.size).format1() })
        NumberCell(GridCols.CPU, module.cpuNeed.value.takeIf { it > 0 }?.let { (it * indices.size).format1() })
        NumberCell(GridCols.RANGE, rangeText(module))
        cell(GridCols.EFFECT) { TextAndTooltipCell(displayedModuleEffect(fit, module)) }
        PriceCell(module.type, amount = indices.size)
    }
}

@Composable
private fun GridScope.ChargeSlotRow(group: ModuleSlotGroup) {
    val fit = group.fit
    // Charge rows are only added for groups with a charge slot, which is why a module is required
    // here.
    val module = group.requireRepModule()
    val indices = group.slotIndices
    val editActions = fitEditorEditActions(fit, localFitEditorUndoRedoQueue.current)
    val clipboardManager = LocalClipboardManager.current
    val windowManager = localIxlavikWindowManager.current
    val charge = module.loadedCharge
    val setChargeType = { type: ChargeType? -> editActions.editFit { setChargeAction(fit, group.slotType, indices, type) } }
    // Unlike module paste, the whole clipboard text is parsed as the charge type.
    val pasteAction = SlotContextAction.pasteFromClipboard(clipboardManager, { itemTypeFromClipboard(it) as? ChargeType }, setChargeType)
    val tournamentRules = tournamentRulesInUse
    val carousel = rememberChargeCarousel(module.type, tournamentRules)
    // Does nothing when no charge is loaded.
    val loadIntoAll = { charge?.let { editActions.editFit { loadChargeIntoAllAction(fit, it.type) } } }
    SlotRow(
        modifier = Modifier.testTag(TestTags.FitEditor.chargeSlot(group.slotType, group.firstSlotIndex)),
        keyShortcuts = if (charge == null) Modifier else Modifier.carouselShortcuts(carousel, charge.type, setChargeType),
        contextMenuActions = if (charge == null) listOf(pasteAction) else listOf(
            SlotContextAction.showInfo(windowManager, charge),
            SlotContextAction.separator,
            SlotContextAction.copyToClipboard(clipboardManager) { charge.name },
            pasteAction,
            SlotContextAction("Load into All Modules") { loadIntoAll() },
            SlotContextAction.separator,
            SlotContextAction.remove { setChargeType(null) },
            SlotContextAction("Add to Cargo") { editActions.editFit { addToCargoAction(fit, mapOf(charge.type to indices.size)) } },
            SlotContextAction.separator,
            SlotContextAction.rememberEditPriceOverride(charge.type),
        ),
        illegalFittingReason = charge?.illegalFittingReason(tournamentRules),
        editor = { onEditingCompleted ->
            ItemTypeSelectorRow(IxlavikContext.autoSuggest.rememberForChargeTypes(module.type), "Charge", onEditingCompleted) { type ->
                setChargeType(type)
            }
        },
    ) {
        if (charge == null) {
            // With no charge, an indented dim label covers the row from the name column on.
            cell(GridCols.NAME, span = GridCols.LAST - GridCols.NAME + 1) { DimText("No charge", Modifier.padding(start = 16.dp)) }
            return@SlotRow
        }
        // The action is only built here as a test: the icon shows only when loading this charge
        // into all modules would change something.
        if (loadChargeIntoAllAction(fit, charge.type) != null)
            cell(GridCols.STATE_ICON) { LoadChargeIntoAllIcon { loadIntoAll() } }
        cell(GridCols.TYPE_ICON) { TypeIconCellContent(charge) }
        cell(GridCols.NAME) {
            CarouselSlotContent(
                carousel = carousel,
                item = charge.type,
                Modifier.fillMaxWidth().padding(start = 16.dp),
                displayText = { it.name },
                onItemChanged = setChargeType,
            )
        }
        // The price covers one charge per slot in the group.
        PriceCell(charge.type, amount = indices.size)
    }
}

/**
 * Whole numbers print with no decimals, for example 4.0 gives "4". Other values get one decimal
 * with a dot separator whatever the default locale, for example 1.26 gives "1.3".
 */
fun Double.format1(): String = if (this == Math.floor(this)) toLong().toString() else String.format(java.util.Locale.US, "%.1f", this)
