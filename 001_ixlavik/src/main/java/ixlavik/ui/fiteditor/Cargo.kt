/*
 * Shows and edits a fit's cargo hold as grid rows, and can pack the charges a battle needs into
 * it. Every edit treats the cargo as an ordered list of type and amount pairs: a changed list
 * becomes one undoable action whose perform clears the hold and re-adds the new list, and whose
 * revert does the same with the list taken before. CargoSection draws a title row with the packing
 * button, then one row per item and a trailing empty row for adding. It returns its row count so
 * the caller can place the next section under it.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import compose.widgets.GridScope
import eve.data.ChargeType
import eve.data.EveItemType
import ixlavik.IxlavikContext
import ixlavik.fitting.CargoItem
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine.ModificationScope
import ixlavik.fitting.propOrNull
import ixlavik.localIxlavikWindowManager
import ixlavik.ui.Icons
import ixlavik.ui.tooltip
import ixlavik.ui.widgets.SlotRow
import kotlin.math.ceil
import kotlin.math.floor

/**
 * Position matters, because the actions below compare these lists and index into them by position.
 */
private fun Fit.cargoList() = cargohold.all.map { it.type to it.amount }

/**
 * Returns null when the new list equals the current one, so no empty action reaches the undo
 * history.
 */
private fun setCargoAction(fit: Fit, new: List<Pair<EveItemType, Int>>): FitEditingAction? {
    // Captured when the action is built, so revert restores the hold as it was before perform ran.
    val prev = fit.cargoList()
    if (prev == new) return null
    fun ModificationScope.set(items: List<Pair<EveItemType, Int>>) {
        // Reads the hold when the action runs, not when it was built, so a redo after an undo
        // removes exactly what the revert put back.
        fit.cargohold.all.forEach { removeCargoItem(fit, it) }
        items.forEach { (type, amount) -> addCargoItem(fit, type, amount) }
    }
    return fitEditingAction(perform = { set(new) }, revert = { set(prev) })
}

// Sets, adds (at the end) or removes (null) the cargo item at the index
private fun setCargoItemAction(fit: Fit, index: Int, new: Pair<EveItemType, Int>?) =
    setCargoAction(fit, fit.cargoList().toMutableList().apply {
        // An index equal to the list size is the empty row after the last item, so a new pair is
        // appended there instead of replacing one.
        when {
            new == null -> removeAt(index)
            index == size -> add(new)
            else -> set(index, new)
        }
    })

/**
 * Adds the amounts to the cargo, to the item of the same type where there is one.
 */
fun addToCargoAction(fit: Fit, added: Map<out EveItemType, Int>): FitEditingAction? {
    // Each added type merges into the first pair of that type, or is appended in the map's order.
    // For example, cargo [(A, 10)] plus {A: 5, B: 2} becomes [(A, 15), (B, 2)]. An empty map
    // leaves the list unchanged, so null is returned.
    val cargo = fit.cargoList().toMutableList()
    for ((type, amount) in added) {
        val index = cargo.indexOfFirst { it.first == type }
        if (index < 0) cargo.add(type to amount) else cargo[index] = type to (cargo[index].second + amount)
    }
    return setCargoAction(fit, cargo)
}

/**
 * The charges the fit's modules use in a battle of [durationMillis], beyond those loaded in them.
 */
fun chargesToPackForBattle(fit: Fit, durationMillis: Int): Map<ChargeType, Int> {
    val charges = mutableMapOf<ChargeType, Int>()
    for (module in fit.modules.all) {
        // Modules without a loaded charge need nothing packed.
        val charge = module.loadedCharge ?: continue
        val cycleTime = module.cycleTime.value
        // A cycle time of zero or less is skipped, which also keeps it out of the division below.
        if (cycleTime <= 0) continue
        // Cycles started in the battle, rounded up, times the charges used per cycle, or 1 when
        // the module has no chargeRate. For example, 60,000 ms at a 4,500 ms cycle gives
        // ceil(13.33) = 14 cycles, so 14 charges at a rate of 1.
        val used = ceil(durationMillis / cycleTime) * (module.propOrNull("chargeRate")?.value ?: 1.0)
        val volume = charge.property(fit.attributes.volume).value
        // The number of charges the module's capacity holds, rounded down. The 1e-9 keeps a ratio
        // that should be whole but comes out just below it from dropping by one. For example, a
        // capacity of 2.5 with a volume of 0.025 gives 100. A charge with no volume counts as none
        // loaded.
        val loaded = if (volume > 0) floor((module.propOrNull("capacity")?.value ?: 0.0) / volume + 1e-9) else 0.0
        // Only the shortfall is packed, truncated to Int and summed per charge type, so modules
        // sharing a charge add up. For example, 14 used and 10 loaded packs 4.
        if (used > loaded) charges.merge(charge.type, (used - loaded).toInt(), Int::plus)
    }
    return charges
}

/**
 * @return number of rows
 */
@Composable
fun GridScope.CargoSection(firstRowIndex: Int, isFirst: Boolean, fit: Fit): Int {
    var rowIndex = firstRowIndex
    val editActions = fitEditorEditActions(fit, localFitEditorUndoRedoQueue.current)
    val settings = IxlavikContext.settings
    // Set by the title-row icon and cleared when the dialog closes.
    var packing by remember { mutableStateOf(false) }
    SectionTitleRow(rowIndex++, isFirst, AnnotatedString("Cargo")) {
        Box(Modifier.size(16.dp).clickable { packing = true }.tooltip("Pack for Battle")) { Icons.PackForBattle() }
    }
    if (packing) {
        // The stored duration is in milliseconds but shown in whole minutes, limited to 1 to 1440
        // minutes.
        IntValueDialog("Pack for Battle", settings.cargoPackingDialogBattleDuration / 60_000, "Battle duration (minutes)", 1..1440, { minutes ->
            if (minutes != null) {
                // A null result, from cancelling, changes nothing. Otherwise the chosen duration
                // becomes the next default, and the shortfall of charges is added as one undoable
                // edit. For example, 10 minutes is 600,000 ms.
                settings.cargoPackingDialogBattleDuration = minutes * 60_000
                editActions.editFit { addToCargoAction(fit, chargesToPackForBattle(fit, minutes * 60_000)) }
            }
        }) { packing = false }
    }
    val items = fit.cargohold.all
    // The range 0..size includes size, which gives one extra row with a null item where new cargo
    // is entered.
    for (index in 0..items.size)
        inRow(rowIndex++) { CargoItemRow(fit, index, items.getOrNull(index)) }
    // The title row, the items and the empty row, so 3 items give 5.
    return rowIndex - firstRowIndex
}

@Composable
private fun GridScope.CargoItemRow(fit: Fit, index: Int, item: CargoItem?) {
    val editActions = fitEditorEditActions(fit, localFitEditorUndoRedoQueue.current)
    val clipboardManager = LocalClipboardManager.current
    val windowManager = localIxlavikWindowManager.current
    var editingAmount by remember { mutableStateOf(false) }
    // Every change to this row goes through setCargoItemAction at this row's index. A null value
    // removes the item.
    val set = { new: Pair<EveItemType, Int>? -> editActions.editFit { setCargoItemAction(fit, index, new) } }
    // Amounts below 1 are ignored, so Remove one on an item with an amount of 1 does nothing. The
    // empty row has no item, so it ignores amounts altogether.
    fun setAmount(amount: Int) {
        if ((item != null) && (amount >= 1)) set(item.type to amount)
    }
    // On the empty row a paste appends the parsed type and amount. On an item row it replaces that
    // item's type and amount.
    val paste = SlotContextAction.pasteFromClipboard(
        clipboardManager,
        ::itemTypeAndAmountFromClipboard,
        set,
    )
    // The empty row offers only paste. Choosing a type in the editor keeps the row's amount, or
    // uses 1 on the empty row.
    SlotRow(
        contextMenuActions = if (item == null) listOf(paste) else listOf(
            SlotContextAction.showInfo(windowManager, item),
            SlotContextAction.separator,
            SlotContextAction.copyToClipboard(clipboardManager) { "${item.name} x${item.amount}" },
            paste,
            SlotContextAction.separator,
            SlotContextAction("Edit Amount…") { editingAmount = true },
            SlotContextAction.addOne { setAmount(item.amount + 1) },
            SlotContextAction.removeOne { setAmount(item.amount - 1) },
            SlotContextAction.remove { set(null) },
            SlotContextAction.separator,
            SlotContextAction.rememberEditPriceOverride(item.type),
        ),
        editor = { onEditingCompleted ->
            ItemTypeSelectorRow(IxlavikContext.autoSuggest.cargoItemTypes, "Cargo item", onEditingCompleted) { type ->
                set(type to (item?.amount ?: 1))
            }
        },
    ) {
        // The empty row shows only a placeholder, spanning from the name column to the last
        // column.
        if (item == null) {
            cell(GridCols.NAME, span = GridCols.LAST - GridCols.NAME + 1) { DimText("Cargo item") }
            return@SlotRow
        }
        cell(GridCols.TYPE_ICON) { TypeIconCellContent(item) }
        // The name spans from its column up to the price column, but not into it.
        cell(GridCols.NAME, span = GridCols.PRICE - GridCols.NAME) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${item.amount}x ${item.name}", Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                Box(Modifier.size(16.dp).clickable { setAmount(item.amount + 1) }.tooltip("Add one")) { Icons.PlusOne() }
                Box(Modifier.size(16.dp).clickable { setAmount(item.amount - 1) }.tooltip("Remove one")) { Icons.MinusOne() }
            }
        }
        PriceCell(item.type, amount = item.amount)
    }
    if (editingAmount && (item != null))
        // The dialog accepts 1 up to Int.MAX_VALUE, and a null result leaves the amount unchanged.
        IntValueDialog("Amount of ${item.name}", item.amount, "Amount", 1..Int.MAX_VALUE, { it?.let(::setAmount) }) { editingAmount = false }
}
