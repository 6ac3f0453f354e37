package ixlavik.tournaments

import eve.data.BoosterType
import eve.data.ChargeType
import eve.data.DroneType
import eve.data.EveData
import eve.data.ImplantType
import eve.data.ModuleType
import eve.data.ShipType
import ixlavik.tournaments.impl.AllianceTournamentXXI

/**
 * [rulesFactory] builds new rules each call.
 */
class TournamentDescriptor(
    val id: String,
    val name: String,
    val baseName: String,
    val rulesFactory: (EveData) -> TournamentRules,
) {
    val shortName: String get() = baseName
}

/**
 * Keyed by [TournamentDescriptor.id]. With duplicate ids, associateBy keeps the last descriptor.
 */
val tournamentDescriptorById: Map<String, TournamentDescriptor> = listOf(AllianceTournamentXXI).associateBy { it.id }

class TournamentRules(composition: CompositionRules, fitting: FittingRules) {
    val compositionRules = composition
    val fittingRules = fitting
}

/**
 * Which items a fit may use in a tournament.
 */
interface FittingRules {
    fun isModuleLegal(moduleType: ModuleType, shipType: ShipType): Boolean
    fun isChargeLegal(chargeType: ChargeType, moduleType: ModuleType): Boolean
    fun isDroneLegal(droneType: DroneType): Boolean
    fun isImplantLegal(implantType: ImplantType): Boolean
    fun isBoosterLegal(boosterType: BoosterType): Boolean
    /**
     * When false, fits for this tournament can't use environments.
     */
    val hasEnvironments: Boolean
}

/**
 * Sealed, so it can only be implemented within this module and package.
 */
sealed interface CompositionRules {
    val maxCompositionSize: Int

    /**
     * The cost of the ship in each slot; 0 for empty slots.
     */
    fun shipsCost(composition: Composition): List<Int>

    /**
     * Why the ship in each slot is illegal; null when it is legal or the slot is empty.
     */
    fun compositionShipsIllegalityReason(composition: Composition): List<String?>
}

/**
 * Ships cost points, and a composition has a budget.
 */
interface PointsCompositionRules : CompositionRules {
    /**
     * Compared against the total cost of the active ships only.
     */
    val maxCompositionCost: Int
}

/**
 * Ships are drafted, and score points.
 */
interface DraftCompositionRules : CompositionRules

open class BasicPointsCompositionRules(
    protected val eveData: EveData,
    override val maxCompositionSize: Int,
    override val maxCompositionCost: Int,
    private val shipCost: Map<ShipType, Int>,
) : PointsCompositionRules {
    /**
     * Returns null for ship types the tournament doesn't allow.
     */
    fun shipCost(shipType: ShipType): Int? = shipCost[shipType]

    /**
     * Inactive ships still show their cost here, though the budget check leaves them out. Ships
     * with no price cost 0.
     */
    override fun shipsCost(composition: Composition) = composition.ships.map { ship -> ship?.let { shipCost[it.shipType] } ?: 0 }

    /**
     * Only active ships count against the size and the budget.
     */
    override fun compositionShipsIllegalityReason(composition: Composition): List<String?> {
        // Disallowed ships add 0 here. They are reported separately.
        val totalCost = composition.ships.sumOf { ship -> ship?.takeIf { it.active }?.let { shipCost[it.shipType] } ?: 0 }
        var activeShipCount = 0
        return composition.ships.map { ship ->
            when {
                ship == null -> null
                // Checked before [Composition.Ship.active], so an inactive disallowed ship is
                // still reported.
                ship.shipType !in shipCost -> "${ship.shipType.name} is not allowed"
                !ship.active -> null
                // Only active ships that reach this check are counted. With a size of 3 and four
                // active ships, only the fourth is marked.
                ++activeShipCount > maxCompositionSize -> "At most $maxCompositionSize ships are allowed"
                // Every active ship within the size limit gets the budget reason when the total is
                // over.
                totalCost > maxCompositionCost -> "The composition costs $totalCost, over the budget of $maxCompositionCost"
                else -> null
            }
        }
    }
}
