package ixlavik.tournaments

import eve.data.EveData
import eve.data.ShipType

/**
 * A ship of a group that no rule in [shipSizeClass] matches is [OTHER].
 */
enum class ShipSizeClass {
    FRIGATE, DESTROYER, CRUISER, BATTLECRUISER, BATTLESHIP, LOGI_FRIGATE, LOGI_CRUISER, INDUSTRIAL, OTHER
}

/**
 * The size class of the ship's group, e.g. "Assault Frigate" is a frigate, "Logistics" a logistics
 * cruiser.
 */
fun EveData.shipSizeClass(shipType: ShipType): ShipSizeClass {
    // Order matters: the first matching rule wins, and names are matched by substring.
    // "Battlecruiser" is tested before "Cruiser", which it contains.
    val group = groupName(shipType.groupId)
    fun has(vararg words: String) = words.any { group.contains(it, ignoreCase = true) }
    return when {
        // Logistics groups need exact names. "Logistics Frigate" also contains "Frigate", and any
        // group containing "Logistics" would otherwise be caught here.
        group == "Logistics Frigate" -> ShipSizeClass.LOGI_FRIGATE
        group == "Logistics" -> ShipSizeClass.LOGI_CRUISER
        has("Battlecruiser", "Command Ship") -> ShipSizeClass.BATTLECRUISER
        has("Battleship", "Black Ops", "Marauder") -> ShipSizeClass.BATTLESHIP
        has("Cruiser", "Recon") -> ShipSizeClass.CRUISER
        has("Destroyer", "Interdictor") -> ShipSizeClass.DESTROYER
        has("Frigate", "Interceptor", "Covert Ops", "Attack Ship", "Bomber", "Corvette") -> ShipSizeClass.FRIGATE
        has("Industrial", "Hauler", "Transport") -> ShipSizeClass.INDUSTRIAL
        else -> ShipSizeClass.OTHER
    }
}

/**
 * Joins the reasons of each slot; null when no list has one.
 */
fun combineIllegalityReasons(vararg reasons: List<String?>): List<String?> =
    List(reasons.maxOf { it.size }) { index ->
        reasons.mapNotNull { it.getOrNull(index) }.takeIf { it.isNotEmpty() }?.joinToString("\n")
    }

/**
 * Marks the ships of every kind that has more active ships than [maxOfKind] allows.
 */
fun <K> shipIllegalityByKind(
    composition: Composition,
    reason: (K) -> String,
    kindOf: (Composition.Ship) -> K,
    maxOfKind: (K) -> Int,
): List<String?> {
    // Empty and inactive slots get no kind, so they are neither counted nor marked.
    val kinds = composition.ships.map { ship -> ship?.takeIf { it.active }?.let(kindOf) }
    val countByKind = kinds.filterNotNull().groupingBy { it }.eachCount()
    // Every ship of an over-limit kind is marked, not only the extra ones. With a limit of 2 and
    // three active battleships, all three get the reason.
    return kinds.map { kind -> kind?.takeIf { countByKind.getValue(it) > maxOfKind(it) }?.let(reason) }
}

/**
 * Checks the size classes of a composition's slots (null for empty or inactive slots), giving a
 * reason per slot.
 */
typealias SizeClassCheck = (List<ShipSizeClass?>) -> List<String?>

fun EveData.shipIllegalityBySizeClass(
    composition: Composition,
    maxInSizeClass: (ShipSizeClass) -> Int,
    extraChecks: Array<SizeClassCheck>,
): List<String?> {
    // These are computed per slot, in the same order as the ships, so the extra checks line up
    // with [byCount].
    val sizeClasses = composition.ships.map { ship -> ship?.takeIf { it.active }?.let { shipSizeClass(it.shipType) } }
    val byCount = shipIllegalityByKind(
        composition,
        { sizeClass: ShipSizeClass -> "At most ${maxInSizeClass(sizeClass)} ships of this class are allowed" },
        { shipSizeClass(it.shipType) },
        maxInSizeClass
    )
    return combineIllegalityReasons(byCount, *extraChecks.map { it(sizeClasses) }.toTypedArray())
}

/**
 * Logistics frigates can't be fielded together with a logistics cruiser.
 */
fun standardLogiLegalityCheck(sizeClasses: List<ShipSizeClass?>): List<String?> {
    // Only active ships have a size class here, so an inactive logistics cruiser doesn't block
    // logistics frigates.
    val hasLogiCruiser = ShipSizeClass.LOGI_CRUISER in sizeClasses
    return sizeClasses.map {
        if (hasLogiCruiser && it == ShipSizeClass.LOGI_FRIGATE) "Logistics frigates can't be combined with a logistics cruiser" else null
    }
}
