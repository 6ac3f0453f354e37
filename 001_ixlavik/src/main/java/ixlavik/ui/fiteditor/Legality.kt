/*
 * Decides whether fitted items break the active tournament's fitting rules, and supplies helpers
 * the fit editor shares: charge grouping for a module, sorting of non-combat drones into kinds,
 * drone group text and remote effect choices. Each legality check asks the rules' fittingRules and
 * allows the item when there are no rules or the rules have no fittingRules. tournamentRulesInUse
 * yields the active rules only while the composition-local switch is on. illegalFittingReason puts
 * the engine's own verdict first and these checks second.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import eve.data.BoosterType
import eve.data.ChargeType
import eve.data.DroneType
import eve.data.EveData
import eve.data.ImplantType
import eve.data.ModuleType
import eve.data.ShipType
import ixlavik.FitHandle
import ixlavik.IxlavikContext
import ixlavik.fitting.Booster
import ixlavik.fitting.Charge
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Environment
import ixlavik.fitting.EveItem
import ixlavik.fitting.Implant
import ixlavik.fitting.Module
import ixlavik.tournaments.TournamentRules

// Without tournament rules, everything is legal

fun isModuleLegal(rules: TournamentRules?, moduleType: ModuleType, shipType: ShipType): Boolean =
    rules?.fittingRules?.isModuleLegal(moduleType, shipType) ?: true

fun isChargeLegal(rules: TournamentRules?, chargeType: ChargeType, moduleType: ModuleType): Boolean =
    rules?.fittingRules?.isChargeLegal(chargeType, moduleType) ?: true

fun isDroneLegal(rules: TournamentRules?, droneType: DroneType): Boolean =
    rules?.fittingRules?.isDroneLegal(droneType) ?: true

fun isImplantLegal(rules: TournamentRules?, implantType: ImplantType): Boolean =
    rules?.fittingRules?.isImplantLegal(implantType) ?: true

fun isBoosterLegal(rules: TournamentRules?, boosterType: BoosterType): Boolean =
    rules?.fittingRules?.isBoosterLegal(boosterType) ?: true

/**
 * Like the checks above, a null rules object or null fittingRules allows environments.
 */
fun hasEnvironments(rules: TournamentRules?): Boolean = rules?.fittingRules?.hasEnvironments ?: true

// Whether the fit window applies the active tournament's rules; FitWindowKeyShortcuts.ToggleUseTournamentRules toggles it
val localUseTournamentRules = staticCompositionLocalOf { mutableStateOf(true) }

/**
 * Reading the MutableState's value inside a composable getter makes callers recompose when the
 * switch is toggled, and returns null while it is off.
 */
val tournamentRulesInUse: TournamentRules?
    @Composable get() = IxlavikContext.tournaments.activeRules.takeIf { localUseTournamentRules.current.value }

/**
 * The engine's reason the item is illegal or, failing that, the tournament rules'.
 */
fun EveItem<*>.illegalFittingReason(rules: TournamentRules?): String? {
    // The charge is checked against the module it is loaded into, not the ship. Item kinds not
    // listed here are always legal.
    val legal = when (this) {
        is Module -> isModuleLegal(rules, type, fit.ship.type)
        is Charge -> isChargeLegal(rules, type, module.type)
        is DroneGroup -> isDroneLegal(rules, type)
        is Implant -> isImplantLegal(rules, type)
        is Booster -> isBoosterLegal(rules, type)
        is Environment -> hasEnvironments(rules)
        else -> true
    }
    // The engine's reason wins even when the tournament also forbids the item; the tournament
    // message appears only when the engine reports nothing.
    return illegalFittingReason ?: if (legal) null else "Not allowed by the tournament's rules"
}

/**
 * The charges the module can load, grouped by charge group (groups by name), each group in
 * meta-group order.
 */
fun chargeGrouping(moduleType: ModuleType): List<List<ChargeType>> {
    // Groups are ordered by their display name, not by group id. Inside a group, charges are
    // ordered by meta group and then by name.
    val eveData = IxlavikContext.eveData
    val metaGroupOrder = ixlavik.utils.metaGroupOrder
    return eveData.chargesForModule(moduleType)
        .groupBy { it.groupId }
        .toSortedMap(compareBy { eveData.groupName(it) })
        .values
        .map { charges -> charges.sortedWith(compareBy({ metaGroupOrder[it.metaGroupId] }, { it.name })) }
}

// The kinds of drones that are neither combat nor mining drones; each kind has its own carousel

private fun DroneType.isInGroup(eveData: EveData, groupName: String) = eveData.groupName(groupId) == groupName

/**
 * The code must follow a space and be followed by a hyphen, so "EC" only matches a name containing
 * " EC-", not "EC" elsewhere in the word.
 */
private fun DroneType.isEwarDrone(eveData: EveData, code: String) =
    isInGroup(eveData, "Electronic Warfare Drone") && name.contains(" $code-")

fun isEcmDrone(eveData: EveData, droneType: DroneType) = droneType.isEwarDrone(eveData, "EC")
fun isTargetPainterDrone(eveData: EveData, droneType: DroneType) = droneType.isEwarDrone(eveData, "TP")
fun isSensorDampenerDrone(eveData: EveData, droneType: DroneType) = droneType.isEwarDrone(eveData, "SD")
fun isTrackingDisruptorDrone(eveData: EveData, droneType: DroneType) = droneType.isEwarDrone(eveData, "TD")
fun isEnergyNeutralizerDrone(eveData: EveData, droneType: DroneType) = droneType.isInGroup(eveData, "Energy Neutralizer Drone")
fun isStasisWebifierDrone(eveData: EveData, droneType: DroneType) = droneType.isInGroup(eveData, "Stasis Webifying Drone")
/**
 * The three logistic checks match case-sensitive substrings of the name, so a logistic drone whose
 * name holds none of them belongs to no kind.
 */
fun isArmorLogisticDrone(eveData: EveData, droneType: DroneType) =
    droneType.isInGroup(eveData, "Logistic Drone") && droneType.name.contains("Armor")
fun isShieldLogisticDrone(eveData: EveData, droneType: DroneType) =
    droneType.isInGroup(eveData, "Logistic Drone") && droneType.name.contains("Shield")
fun isHullLogisticDrone(eveData: EveData, droneType: DroneType) =
    droneType.isInGroup(eveData, "Logistic Drone") && droneType.name.contains("Hull")

// "5x Hammerhead II"
fun droneGroupDisplayText(amount: Int, droneType: DroneType) = "${amount}x ${droneType.name}"

/**
 * What can be picked as a remote effect on a fit.
 */
sealed interface RemoteEffectSelection {
    class Fit(val fitHandle: FitHandle) : RemoteEffectSelection
    class Module(val moduleType: ModuleType) : RemoteEffectSelection
    /**
     * amount is the number of drones of the type applied together.
     */
    class Drone(val droneType: DroneType, val amount: Int) : RemoteEffectSelection
}
