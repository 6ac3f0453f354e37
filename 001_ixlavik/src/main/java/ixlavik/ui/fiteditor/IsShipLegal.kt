package ixlavik.ui.fiteditor

import eve.data.ShipType
import ixlavik.tournaments.BasicPointsCompositionRules
import ixlavik.tournaments.TournamentRules

// Under points rules, the ships allowed are those that have a cost
fun isShipLegal(rules: TournamentRules?, shipType: ShipType): Boolean {
    // Without rules, or with other composition rules, every ship is legal.
    val compositionRules = rules?.compositionRules as? BasicPointsCompositionRules ?: return true
    return compositionRules.shipCost(shipType) != null
}
