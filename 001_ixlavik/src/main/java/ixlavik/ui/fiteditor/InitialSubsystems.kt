package ixlavik.ui.fiteditor

import eve.data.ShipType
import eve.data.SubsystemType
import eve.data.typeid.isLegion
import eve.data.typeid.isLoki
import eve.data.typeid.isProteus
import eve.data.typeid.isTengu
import eve.data.utils.ValueByEnum

import ixlavik.IxlavikContext
import ixlavik.fitting.Fit

/**
 * Each set holds one name per subsystem kind, and each name must match the item's name exactly.
 * selectNamed throws if any kind has no matching name.
 */
private val TENGU_INITIAL_SUBSYSTEM_NAMES = setOf(
    "Tengu Core - Augmented Graviton Reactor",
    "Tengu Defensive - Amplification Node",
    "Tengu Offensive - Accelerated Ejection Bay",
    "Tengu Propulsion - Fuel Catalyst",
)

private val LOKI_INITIAL_SUBSYSTEM_NAMES = setOf(
    "Loki Core - Immobility Drivers",
    "Loki Defensive - Adaptive Defense Node",
    "Loki Offensive - Launcher Efficiency Configuration",
    "Loki Propulsion - Wake Limiter",
)

private val LEGION_INITIAL_SUBSYSTEM_NAMES = setOf(
    "Legion Core - Augmented Antimatter Reactor",
    "Legion Defensive - Nanobot Injector",
    "Legion Offensive - Liquid Crystal Magnifiers",
    "Legion Propulsion - Wake Limiter",
)

private val PROTEUS_INITIAL_SUBSYSTEM_NAMES = setOf(
    "Proteus Core - Friction Extension Processor",
    "Proteus Defensive - Nanobot Injector",
    "Proteus Offensive - Hybrid Encoding Platform",
    "Proteus Propulsion - Hyperspatial Optimization",
)

/**
 * Gets a default value for a fit's initial subsystems given a ship type that requires subsystems.
 */
fun ShipType.defaultInitialSubsystems(): ValueByEnum<SubsystemType.Kind, SubsystemType> {
    val subsystemsByKind = IxlavikContext.eveData.subsystemTypes(this)
    return when {
        isTengu() -> subsystemsByKind.selectNamed(TENGU_INITIAL_SUBSYSTEM_NAMES)
        isLoki() -> subsystemsByKind.selectNamed(LOKI_INITIAL_SUBSYSTEM_NAMES)
        isLegion() -> subsystemsByKind.selectNamed(LEGION_INITIAL_SUBSYSTEM_NAMES)
        isProteus() -> subsystemsByKind.selectNamed(PROTEUS_INITIAL_SUBSYSTEM_NAMES)
        else -> {
            // Default: Pick the one with the lowest item id for each kind.
            val kinds = SubsystemType.Kind.values()
            // Throws if the ship has no subsystems of some kind, because minByOrNull returns null
            // on an empty list.
            ValueByEnum(Array(kinds.size) { index ->
                subsystemsByKind[kinds[index]].minByOrNull { it.itemId }!!
            })
        }
    }
}

/**
 * Gets a default value for a fit's initial subsystems given a ship type, or null if the ship type does not support
 * subsystems in general.
 */
fun ShipType.defaultInitialSubsystemsOrNull(): ValueByEnum<SubsystemType.Kind, SubsystemType>? =
    if (usesSubsystems) defaultInitialSubsystems() else null

/**
 * For each kind, picks the first subsystem whose name is in names. Names of other kinds can sit in
 * the same set because each kind's list is searched on its own.
 */
private fun ValueByEnum<SubsystemType.Kind, out List<SubsystemType>>.selectNamed(
    names: Set<String>
): ValueByEnum<SubsystemType.Kind, SubsystemType> {
    // The array is filled in Kind.values() order, one entry per kind.
    val kinds = SubsystemType.Kind.values()
    return ValueByEnum(Array(kinds.size) { index ->
        this[kinds[index]].firstOrNull { it.name in names }!!
    })
}

/**
 * The subsystems of this fit, or null.
 */
val Fit.requiredSubsystemByKind get() = subsystemByKind
