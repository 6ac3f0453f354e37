/*
 * Draws an icon and a text label for one remote-effect selection in a row, choosing both by the
 * selection's kind; other kinds draw nothing.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import eve.data.EveData
import eve.data.ShipType

class RemoteEffectSelectorRowContent(private val eveData: EveData) {
    @Composable
    operator fun invoke(
        selector: RowScope,
        selection: RemoteEffectSelection,
        activation: String,
    ) {
        when (selection) {
            is RemoteEffectSelection.Fit -> {
                // The fit holds only a ship type id, so the type is looked up through eveData to
                // supply both the icon and the name shown in parentheses.
                val shipType: ShipType = eveData.shipType(selection.fitHandle.shipTypeId)
                DefaultSuggestedEveItemTypeIcon(shipType)
                Text("${selection.fitHandle.name} (${shipType.name})")
            }

            is RemoteEffectSelection.Module -> {
                DefaultSuggestedEveItemTypeIcon(selection.moduleType)
                Text(selection.moduleType.name)
            }

            is RemoteEffectSelection.Drone -> {
                DefaultSuggestedEveItemTypeIcon(selection.droneType)
                Text(droneGroupDisplayText(selection.amount, selection.droneType))
            }

            else -> {}
        }
    }
}
