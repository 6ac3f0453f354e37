package ixlavik.ui.tournaments

import androidx.compose.material.Text
import androidx.compose.runtime.Composable

import compose.widgets.GridScope

import ixlavik.tournaments.Composition

/**
 * Cell content shown while a ship is being dragged; displays the ship type's name.
 */
internal fun draggedShipSlotCell(ship: Composition.Ship): @Composable GridScope.GridCellScope.() -> Unit =
  { Text(ship.shipType.name) }
