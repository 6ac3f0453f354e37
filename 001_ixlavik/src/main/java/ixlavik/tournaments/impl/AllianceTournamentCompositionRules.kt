/*
 * Adds tournament limits to the points-based composition rules by capping how many ships each size
 * class may hold and allowing at most one ship named in nonBattleshipFlagships. The base class
 * receives the costs keyed by ship type, which eveData resolves from the given names. The override
 * merges the inherited reasons with the size-class and kind checks through
 * combineIllegalityReasons.
 */
package ixlavik.tournaments.impl

import eve.data.EveData
import ixlavik.tournaments.BasicPointsCompositionRules
import ixlavik.tournaments.Composition
import ixlavik.tournaments.ShipSizeClass
import ixlavik.tournaments.combineIllegalityReasons
import ixlavik.tournaments.shipIllegalityByKind
import ixlavik.tournaments.shipIllegalityBySizeClass
import ixlavik.tournaments.standardLogiLegalityCheck

open class AllianceTournamentCompositionRules(
    eveData: EveData,
    maxCompositionSize: Int,
    maxCompositionCost: Int,
    shipCostByName: Map<String, Int>,
    val maxShipsInSizeClass: Int,
    val nonBattleshipFlagships: Set<String> = emptySet(),
) : BasicPointsCompositionRules(
    eveData, maxCompositionSize, maxCompositionCost,
    shipCostByName.mapKeys { eveData.shipType(it.key) }
) {
    override fun compositionShipsIllegalityReason(composition: Composition): List<String?> = with(eveData) {
        // Ships outside nonBattleshipFlagships all fall into the "other" kind, whose limit is
        // Int.MAX_VALUE, so only the flagship group can exceed its limit.
        combineIllegalityReasons(
            super.compositionShipsIllegalityReason(composition),
            shipIllegalityBySizeClass(
                composition,
                {
                    // Logi cruisers are capped at one and logi frigates at two, whatever
                    // maxShipsInSizeClass is, so with a limit of 3 a second logi cruiser is still
                    // illegal.
                    when (it) {
                        ShipSizeClass.LOGI_CRUISER -> 1
                        ShipSizeClass.LOGI_FRIGATE -> 2
                        else -> maxShipsInSizeClass
                    }
                },
                arrayOf(::standardLogiLegalityCheck)
            ),
            // Only one prize ship may be used as a non-battleship flagship
            shipIllegalityByKind(
                composition,
                { "At most one AT prize ship is allowed" },
                { ship -> if (nonBattleshipFlagships.contains(ship.shipType.name)) "atShipFlagship" else "other" },
                { kind -> if (kind == "atShipFlagship") 1 else Int.MAX_VALUE }
            ),
        )
    }
}
