/*
 * Produces the composition editor's grid body, with one row per visible slot holding either a ship
 * row or an empty-slot row. The cost and illegality lists are read by slot index, so each must
 * hold at least visibleSlotCount entries.
 */
package ixlavik.ui.tournaments

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import compose.widgets.GridScope

import ixlavik.tournaments.Composition

internal fun compositionEditorSlots(
  composition: Composition,
  selectionModel: CompositionShipsSelectionModel,
  shipsCost: State<List<Int>>,
  shipsIllegalityReason: State<List<String?>>,
): @Composable GridScope.() -> Unit =
  {
    repeat(composition.visibleSlotCount) { index ->
      val actions =
        remember(composition, index, selectionModel) {
          // Remembered on composition, slot index and selection model, so the same actions object
          // is kept across recompositions until one of these changes.
          ShipSlotActions(composition, index, selectionModel)
        }
      val ship = composition.get(index)
      inRow(index) {
        if (ship != null) {
          ShipSlotRow(
            composition,
            index,
            ship,
            shipsCost.value[index],
            shipsIllegalityReason.value[index],
            selectionModel,
            actions,
          )
        } else {
          // A null slot renders as an empty row that still gets the selection model and actions.
          EmptyShipSlotRow(composition, index, selectionModel, actions)
        }
      }
    }
  }
