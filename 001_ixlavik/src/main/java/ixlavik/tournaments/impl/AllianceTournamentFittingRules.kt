/*
 * Decides which items a fit may use in an Alliance Tournament. Officer modules are legal only on
 * ships that can be flagships, officer drones are never legal, boosters are never legal, and
 * charges and implants are always legal.
 */
package ixlavik.tournaments.impl

import eve.data.BoosterType
import eve.data.ChargeType
import eve.data.DroneType
import eve.data.EveData
import eve.data.ImplantType
import eve.data.ModuleType
import eve.data.ShipType
import ixlavik.tournaments.FittingRules
import ixlavik.tournaments.ShipSizeClass
import ixlavik.tournaments.shipSizeClass

/**
 * Officer modules only on ships that can be flagships: battleships, and the prize ships named in
 * [nonBattleshipFlagships]. No boosters, and no environments.
 */
class AllianceTournamentFittingRules(
    private val eveData: EveData,
    private val nonBattleshipFlagships: Set<String>,
) : FittingRules {
    /**
     * Found by name once, at construction; null when no meta group is named "Officer".
     */
    private val officerMetaGroupId = eveData.metaGroups.all.firstOrNull { it.name == "Officer" }?.id

    /**
     * A battleship here is any group that shipSizeClass maps to BATTLESHIP, which includes Black
     * Ops and Marauder groups.
     */
    private fun canBeFlagship(shipType: ShipType) =
        shipType.name in nonBattleshipFlagships || eveData.shipSizeClass(shipType) == ShipSizeClass.BATTLESHIP

    /**
     * Modules outside the officer meta group are legal on any ship.
     */
    override fun isModuleLegal(moduleType: ModuleType, shipType: ShipType) =
        moduleType.metaGroupId != officerMetaGroupId || canBeFlagship(shipType)

    override fun isChargeLegal(chargeType: ChargeType, moduleType: ModuleType) = true

    override fun isDroneLegal(droneType: DroneType) = droneType.metaGroupId != officerMetaGroupId

    override fun isImplantLegal(implantType: ImplantType) = true

    override fun isBoosterLegal(boosterType: BoosterType) = false

    override val hasEnvironments get() = false
}
