package ixlavik.ui

import eve.data.ShipType
import eve.data.SubsystemType
import eve.data.TacticalModeType

/**
 * "Navy Issue" becomes "NI" and "Fleet Issue" becomes "FI"; other names are unchanged.
 */
fun shortName(shipType: ShipType): String =
    shipType.name.replace("Navy Issue", "NI").replace("Fleet Issue", "FI")

// "Confessor Defense Mode" -> "Defense"
fun TacticalModeType.shortName(): String = name.substringAfter(' ').removeSuffix(" Mode")

// "Tengu Core - Augmented Graviton Reactor" -> "Core - Augmented Graviton Reactor", or, shortest,
// "Augmented Graviton Reactor"; not a single name keeps the full name.
fun SubsystemType.shortName(singleName: Boolean = true, shortestPossible: Boolean = false): String = when {
    !singleName -> name
    // substringAfter returns the whole name when the delimiter is missing, so a name without " - "
    // or a space stays as it is.
    shortestPossible -> name.substringAfter(" - ")
    else -> name.substringAfter(' ')
}

/**
 * Always uses the single-name form.
 */
fun shortName(subsystemType: SubsystemType, shortestPossible: Boolean) =
    subsystemType.shortName(shortestPossible = shortestPossible)
