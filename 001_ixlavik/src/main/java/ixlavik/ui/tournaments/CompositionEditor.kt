/*
 * Editor for one tournament composition: a grid of numbered slots with a summary of cost, size and
 * legality below. `CompositionShipsSelectionModel` holds the selected slots and the one slot whose
 * ship picker is open. `ShipSlotActions` turns clicks, menu items, keys and drags into
 * `tournament.setShip` calls on the composition. `SlotsGridState`, provided through a composition
 * local, records each row's bounds and the drag pointer, so the drop target and the floating drag
 * preview can be computed. Per-slot costs and illegality reasons are derived states built once per
 * composition and shared by the slot rows and the summary.
 */
package ixlavik.ui.tournaments

import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.ContentAlpha
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Stable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.awtEventOrNull
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import compose.input.KeyShortcut
import compose.widgets.GridScope
import compose.widgets.HeaderRowScope
import compose.widgets.SimpleGrid
import eve.data.ShipType
import eve.data.asHitPoints
import eve.data.toDecimalWithSignificantDigitsAtMost
import ixlavik.FitHandle
import ixlavik.IxlavikContext
import ixlavik.fitting.Fit
import ixlavik.tournaments.Composition
import ixlavik.tournaments.CompositionRules
import ixlavik.tournaments.DraftCompositionRules
import ixlavik.tournaments.PointsCompositionRules
import ixlavik.tournaments.Tournament
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme
import ixlavik.utils.ItemSelectionTextFieldProvider
import ixlavik.utils.ShipSelectionField
import kotlin.math.roundToInt

/**
 * Start padding applied to cost cells, and public so other grids can match it.
 */
val COST_COLUMN_PADDING_MODIFIER: Modifier = Modifier.padding(start = 8.dp)

// Slot number (drag handle), ship icon, ship, cost, fit, EHP, active tank, DPS
private val SlotColumnWidths = listOf(32.dp, 32.dp, 0.dp, 64.dp, 180.dp, 72.dp, 110.dp, 72.dp)

/**
 * The selected slot rows, and the slot whose ship is being picked. The edits go to [tournament].
 */
@Stable
class CompositionShipsSelectionModel(val tournament: Tournament) {
    // This can only be changed through `select` and `clearSelection`.
    var selectedIndices: Set<Int> by mutableStateOf(emptySet())
        private set

    // At most one slot edits its ship at a time; null means no picker is open.
    var editedIndex: Int? by mutableStateOf(null)

    // Starting from {1, 3}: `select(3, true)` gives {1}, `select(2, true)` gives {1, 2, 3}, and
    // `select(2, false)` gives {2}.
    fun select(index: Int, toggle: Boolean) {
        selectedIndices = when {
            !toggle -> setOf(index)
            index in selectedIndices -> selectedIndices - index
            else -> selectedIndices + index
        }
    }

    fun clearSelection() {
        selectedIndices = emptySet()
    }
}

/**
 * What the user can do with a slot; removing and (de)activating act on all selected slots when
 * this one is selected.
 */
class ShipSlotActions(
    private val composition: Composition,
    private val index: Int,
    private val selectionModel: CompositionShipsSelectionModel,
) {
    private val tournament get() = selectionModel.tournament

    /**
     * If this slot is part of the selection, the action covers the whole selection in ascending
     * order; otherwise it covers just this slot. With {4, 1} selected, slot 1 acts on [1, 4] and
     * slot 2 acts on [2].
     */
    private val affectedIndices get() =
        if (index in selectionModel.selectedIndices) selectionModel.selectedIndices.sorted() else listOf(index)

    fun select(toggle: Boolean) = selectionModel.select(index, toggle)

    fun startEditing() {
        selectionModel.editedIndex = index
    }

    /**
     * Clears only its own edit, so a picker that closes late cannot cancel another slot's edit.
     */
    fun stopEditing() {
        if (selectionModel.editedIndex == index)
            selectionModel.editedIndex = null
    }

    /**
     * Skips the write when the type is unchanged. A new ship keeps the old active flag, or is
     * active for an empty slot. The fit id is not passed, so it takes the constructor's default
     * instead of the old fit.
     */
    fun setShipType(shipType: ShipType) {
        val ship = composition[index]
        if (ship?.shipType != shipType)
            tournament.setShip(composition, index, Composition.Ship(shipType, ship?.active ?: true))
    }

    fun setFit(fitHandle: FitHandle?) {
        // An empty slot has no ship to attach a fit to, so this does nothing.
        val ship = composition[index] ?: return
        tournament.setShip(composition, index, Composition.Ship(ship.shipType, ship.active, fitHandle?.fitId))
    }

    fun setActive(active: Boolean) {
        for (i in affectedIndices) {
            // Empty slots in the affected range are skipped.
            val ship = composition[i] ?: continue
            tournament.setShip(composition, i, Composition.Ship(ship.shipType, active, ship.fitId))
        }
    }

    /**
     * The removed slots become empty, so the selection is cleared instead of pointing at them.
     */
    fun remove() {
        for (i in affectedIndices)
            tournament.setShip(composition, i, null)
        selectionModel.clearSelection()
    }

    // Swaps the ships of the two slots
    fun moveTo(target: Int) {
        // The target may be empty, in which case the ship moves and its old slot becomes empty.
        // The selection then follows the ship to the target.
        val ship = composition[index]
        tournament.setShip(composition, index, composition[target])
        tournament.setShip(composition, target, ship)
        selectionModel.select(target, toggle = false)
    }
}

/**
 * The slot whose ship is being dragged, where the pointer is, and where each slot row is; and the
 * focus of the grid, which takes the slot keys.
 */
private class SlotsGridState {
    val focusRequester = FocusRequester()
    /**
     * A plain map, not state, written from each row's `onGloballyPositioned` and read only when a
     * drag ends.
     */
    val rowBounds = mutableMapOf<Int, Rect>()
    var draggedIndex: Int? by mutableStateOf(null)
    var pointerInRoot by mutableStateOf(Offset.Zero)

    /**
     * Returns the first recorded row whose vertical span contains the pointer, with inclusive
     * edges. It returns null when the pointer is over no slot row, since the header row never
     * records bounds here.
     */
    fun targetIndex() = rowBounds.entries.firstOrNull { pointerInRoot.y in it.value.top..it.value.bottom }?.key
}

/**
 * Each editor provides its own instance. The default only serves content composed without a
 * provider.
 */
private val localSlotsGridState = staticCompositionLocalOf { SlotsGridState() }

/**
 * Adapts a grid row to `HeaderRowScope` by forwarding `cell` unchanged.
 */
private class HeaderRowScopeOf(private val row: GridScope.GridRowScope) : HeaderRowScope {
    @Composable
    override fun cell(index: Int, span: Int, modifier: Modifier, content: @Composable GridScope.GridCellScope.() -> Unit) =
        row.cell(index, span, modifier, content)
}

@Composable
internal fun CompositionEditor(tournament: Tournament, composition: Composition, modifier: Modifier) {
    val rules = tournament.rules.compositionRules
    // Recreated when the tournament or composition changes, so the selection and edit state reset.
    val selectionModel = remember(tournament, composition) { CompositionShipsSelectionModel(tournament) }
    // The list is indexed by slot. `derivedStateOf` recomputes it when the state it reads changes,
    // and it is rebuilt for a new composition.
    val shipsCost = remember(composition) { derivedStateOf { rules.shipsCost(composition) } }
    val illegalityReasons = remember(composition) { derivedStateOf { rules.compositionShipsIllegalityReason(composition) } }
    // The slot rows are built once per composition and selection model, and are given both derived
    // states.
    val slots = remember(composition, selectionModel) {
        compositionEditorSlots(composition, selectionModel, shipsCost, illegalityReasons)
    }
    val gridState = remember(composition) { SlotsGridState() }
    // The editor's position in the root. It converts the root-based drag pointer into an offset
    // inside this box.
    var originInRoot by remember { mutableStateOf(Offset.Zero) }
    Box(modifier.onGloballyPositioned { originInRoot = it.positionInRoot() }) {
        Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState())) {
            Row(Modifier.padding(bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(composition.name, style = MaterialTheme.typography.h6)
                CompositionExportButtons(tournament, composition)
            }
            CompositionLocalProvider(localSlotsGridState provides gridState) {
                SimpleGrid(
                    columnWidths = SlotColumnWidths,
                    flexColumn = 2,
                    modifier = Modifier.slotKeys(composition, selectionModel).focusRequester(gridState.focusRequester).focusable(),
                    defaultRowModifier = Modifier.heightIn(min = 40.dp).padding(horizontal = 4.dp),
                ) {
                    // Key -1 keeps the header apart from slot rows, which use their slot index
                    // from 0.
                    row(-1, defaultRowModifier) {
                        val rowScope = this
                        val header = remember(rowScope, tournament) { compositionEditorHeaderRow(HeaderRowScopeOf(rowScope), tournament) }
                        header()
                    }
                    slots()
                }
            }
            CompositionSummary(composition, rules, shipsCost, illegalityReasons)
        }
        // The preview exists only while a ship is being dragged and that slot still holds one.
        val draggedShip = gridState.draggedIndex?.let { composition[it] }
        if (draggedShip != null) {
            val position = gridState.pointerInRoot - originInRoot
            Box(
                Modifier
                    .offset { IntOffset(position.x.roundToInt() + 8, position.y.roundToInt() - 12) }
                    .background(MaterialTheme.colors.surface)
                    .border(1.dp, MaterialTheme.colors.primary)
                    .padding(horizontal = 8.dp, vertical = 4.dp)
            ) {
                // Invoked outside the grid, so it gets an empty cell scope.
                draggedShipSlotCell(draggedShip).invoke(object : GridScope.GridCellScope {})
            }
        }
    }
}

// Delete removes the selected ships; Enter picks the ship of the selected slot
private fun Modifier.slotKeys(composition: Composition, selectionModel: CompositionShipsSelectionModel) = onKeyEvent { event ->
    val selected = selectionModel.selectedIndices
    // Key-up events are ignored. Nothing happens while a picker is open, so Delete and Enter typed
    // into it do not act on slots, or when nothing is selected.
    if ((event.type != KeyEventType.KeyDown) || (selectionModel.editedIndex != null) || selected.isEmpty())
        return@onKeyEvent false
    // The first selected index is always in the selection, so `remove` acts on every selected
    // slot.
    val actions = ShipSlotActions(composition, selected.first(), selectionModel)
    when {
        (event.key == Key.Delete) || (event.key == Key.Backspace) -> actions.remove()
        // Enter opens the picker only when exactly one slot is selected.
        KeyShortcut.anyEnter().matches(event) && (selected.size == 1) -> actions.startEditing()
        else -> return@onKeyEvent false
    }
    // A handled key is consumed.
    true
}

@Composable
private fun CompositionSummary(
    composition: Composition,
    rules: CompositionRules,
    shipsCost: State<List<Int>>,
    illegalityReasons: State<List<String?>>,
) {
    // Empty slots and substitutes are left out of both the total and the ship count.
    val activeIndices = composition.ships.indices.filter { composition[it]?.active == true }
    // With costs [10, 20, 25] and slot 1 a substitute, the total is 10 + 25 = 35.
    val total = activeIndices.sumOf { shipsCost.value[it] }
    Column(Modifier.padding(top = 12.dp)) {
        Text(
            text = when (rules) {
                is PointsCompositionRules -> "Total cost: $total/${rules.maxCompositionCost}"
                is DraftCompositionRules -> "Total points: $total"
            },
            modifier = Modifier.testTag(TournamentTestTags.Total),
        )
        Text("Ships: ${activeIndices.size}/${rules.maxCompositionSize}")
        when {
            // Any slot with a reason, active or not, makes the composition illegal. "Legal" needs
            // at least one active ship, so an empty composition shows neither message.
            illegalityReasons.value.any { it != null } ->
                Text("The composition is not legal", color = MaterialTheme.colors.error)
            activeIndices.isNotEmpty() ->
                Text("The composition is legal", color = IxlavikTheme.colors.base().successContent)
        }
    }
}

@Composable
private fun slotRowModifier(index: Int, illegal: Boolean, selectionModel: CompositionShipsSelectionModel, actions: ShipSlotActions, editOnClick: Boolean): Modifier {
    val gridState = localSlotsGridState.current
    val background = when {
        index in selectionModel.selectedIndices -> MaterialTheme.colors.primary.copy(alpha = 0.15f)
        illegal -> IxlavikTheme.colors.base().errorBackground
        else -> IxlavikTheme.colors.alternatingRowBackground(index)
    }
    return Modifier
        .background(background)
        .onGloballyPositioned { gridState.rowBounds[index] = it.boundsInRoot() }
        .pointerInput(actions, editOnClick) {
            awaitPointerEventScope {
                while (true) {
                    val event = awaitPointerEvent()
                    // Only primary presses count, so a right click for the context menu leaves the
                    // selection alone.
                    if ((event.type != PointerEventType.Press) || event.buttons.isSecondaryPressed) continue
                    val keyboardModifiers = event.keyboardModifiers
                    actions.select(toggle = keyboardModifiers.isCtrlPressed || keyboardModifiers.isMetaPressed)
                    // Focus moves to the grid so that its Delete and Enter handling works after a
                    // click.
                    gridState.focusRequester.requestFocus()
                    // A double click opens the picker. Without an AWT event only `editOnClick`
                    // can, and that is what empty rows use.
                    if (editOnClick || (event.awtEventOrNull?.clickCount == 2))
                        actions.startEditing()
                }
            }
        }
        .testTag(TournamentTestTags.slotRow(index))
}

// The slot number, by which the ship is dragged to another slot
@Composable
private fun GridScope.GridRowScope.SlotNumberCell(index: Int, actions: ShipSlotActions?) {
    val gridState = localSlotsGridState.current
    var bounds by remember { mutableStateOf(Rect.Zero) }
    val dragModifier = if (actions == null) Modifier else Modifier.pointerInput(actions) {
        detectDragGestures(
            onDragStart = { offset ->
                gridState.pointerInRoot = bounds.topLeft + offset
                gridState.draggedIndex = index
            },
            onDrag = { change, amount ->
                change.consume()
                gridState.pointerInRoot += amount
            },
            onDragEnd = {
                val target = gridState.targetIndex()
                gridState.draggedIndex = null
                if ((target != null) && (target != index))
                    actions.moveTo(target)
            },
            onDragCancel = { gridState.draggedIndex = null },
        )
    }
    cell(0, modifier = Modifier.onGloballyPositioned { bounds = it.boundsInRoot() }.then(dragModifier)) {
        CompositionLocalProvider(LocalContentAlpha provides ContentAlpha.medium) {
            Text("${index + 1}")
        }
    }
}

@Composable
private fun ShipPicker(shipType: ShipType?, actions: ShipSlotActions) {
    var selectedShipType by remember { mutableStateOf(shipType) }
    val focusRequester = remember { FocusRequester() }
    ShipSelectionField(
        readOnly = false,
        initialShipType = shipType,
        onShipSelected = { selectedShipType = it },
        onSuggestedShipSelected = {
            selectedShipType?.let(actions::setShipType)
            actions.stopEditing()
        },
        modifier = Modifier
            .fillMaxWidth()
            .focusRequester(focusRequester)
            .onPreviewKeyEvent { event ->
                KeyShortcut.esc.matches(event).also { if (it) actions.stopEditing() }
            }
            .testTag(TournamentTestTags.ShipField),
        textFieldProvider = ItemSelectionTextFieldProvider.TextField(placeholder = { Text("Ship type") }),
    )
    // Focuses the field once, when the picker first appears.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }
}

@Composable
fun GridScope.ShipSlotRow(
    composition: Composition,
    index: Int,
    ship: Composition.Ship,
    cost: Int,
    illegalityReason: String?,
    selectionModel: CompositionShipsSelectionModel,
    actions: ShipSlotActions,
) {
    // Null when the ship has no fit id.
    val fitHandle = ship.fitId?.let { IxlavikContext.fits.handleById(it) }
    ContextMenuArea(
        items = {
            listOf(
                ContextMenuItem("Change Ship") { actions.startEditing() },
                if (ship.active) ContextMenuItem("Make Substitute") { actions.setActive(false) }
                else ContextMenuItem("Make Active") { actions.setActive(true) },
                ContextMenuItem("Remove") { actions.remove() },
            )
        }
    ) {
        row(index, slotRowModifier(index, illegalityReason != null, selectionModel, actions, editOnClick = false).then(defaultRowModifier)) {
            // Substitutes are drawn dimmed across the whole row.
            CompositionLocalProvider(LocalContentAlpha provides if (ship.active) ContentAlpha.high else ContentAlpha.disabled) {
                SlotNumberCell(index, actions)
                cell(1) { Icons.EveItemType(ship.shipType, Modifier.size(24.dp)) }
                cell(2) {
                    // While this slot is being edited, the picker replaces the name in place.
                    if (selectionModel.editedIndex == index)
                        ShipPicker(ship.shipType, actions)
                    else Column {
                        Text(ship.shipType.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        if (illegalityReason != null)
                            Text(illegalityReason, color = MaterialTheme.colors.error, style = IxlavikTheme.textStyles.caption)
                    }
                }
                cell(3, modifier = COST_COLUMN_PADDING_MODIFIER) { Text(cost.toString()) }
                cell(4) { FitSelector(ship, fitHandle, actions) }
                FitStatsCells(fitHandle)
            }
        }
    }
}

@Composable
fun GridScope.EmptyShipSlotRow(
    composition: Composition,
    index: Int,
    selectionModel: CompositionShipsSelectionModel,
    actions: ShipSlotActions,
) {
    // A single click on an empty row opens the picker. Only the number cell and the ship cell are
    // drawn.
    row(index, slotRowModifier(index, false, selectionModel, actions, editOnClick = true).then(defaultRowModifier)) {
        SlotNumberCell(index, null)
        cell(2) {
            if (selectionModel.editedIndex == index)
                ShipPicker(null, actions)
            else CompositionLocalProvider(LocalContentAlpha provides ContentAlpha.medium) {
                Text("Empty slot")
            }
        }
    }
}

@Composable
private fun FitSelector(ship: Composition.Ship, fitHandle: FitHandle?, actions: ShipSlotActions) {
    var expanded by remember { mutableStateOf(false) }
    val fits = IxlavikContext.fits
    Box {
        // "No fit" is drawn dimmed; a fit name keeps the surrounding alpha.
        CompositionLocalProvider(LocalContentAlpha provides if (fitHandle == null) ContentAlpha.medium else LocalContentAlpha.current) {
            Text(
                text = fitHandle?.name ?: "No fit",
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.fillMaxWidth().clickable { expanded = true }.padding(vertical = 4.dp),
            )
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            DropdownMenuItem(onClick = { expanded = false; actions.setFit(null) }) { Text("No fit") }
            fits.handlesKey
            // Only fits for this slot's ship type are offered, sorted by name without regard to
            // case.
            for (handle in fits.handles.filter { it.shipTypeId == ship.shipType.itemId }.sortedBy { it.name.lowercase() }) {
                DropdownMenuItem(onClick = { expanded = false; actions.setFit(handle) }) { Text(handle.name) }
            }
        }
    }
}

@Composable
private fun GridScope.GridRowScope.FitStatsCells(fitHandle: FitHandle?) {
    // Starts at null and reloads when the handle changes. Nothing is shown until the engine fit
    // arrives, or ever when there is no fit.
    val fit by produceState<Fit?>(null, fitHandle) { value = fitHandle?.let { IxlavikContext.fits.engineFitOf(it) } }
    val shownFit = fit ?: return
    cell(5) { Text(shownFit.defenses.ehp.asHitPoints(withUnits = false)) }
    cell(6) { Text(toDecimalWithSignificantDigitsAtMost(shownFit.defenses.ehpRepairedLocally, 3) + "/s") }
    // Adds module and drone DPS. If none of them report DPS the result is null and the DPS cell is
    // left out rather than showing 0.
    val dps = (shownFit.modules.active.mapNotNull { it.dps } + shownFit.drones.active.mapNotNull { it.totalDps })
        .takeIf { it.isNotEmpty() }?.sum()
    if (dps != null)
        cell(7) { Text(toDecimalWithSignificantDigitsAtMost(dps, 3)) }
}
