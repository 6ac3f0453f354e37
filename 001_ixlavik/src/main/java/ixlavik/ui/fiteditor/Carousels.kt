/*
 * Builds the lists of alternative item types that the fit editor offers for a fitted module,
 * charge, drone, implant, booster, environment, tactical mode or subsystem. Candidates come from
 * IxlavikContext.eveData, are filtered by the tournament rules where rules are passed in, and are
 * sorted with an order specific to each kind. Each list is cached with Compose remember, keyed on
 * only the inputs that change it, so it is rebuilt only when one of those keys changes. Most
 * functions wrap the list in a Carousel, while drones return a plain list. A mutated module or
 * drone yields a list holding only itself.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import eve.data.BoosterType
import eve.data.ChargeType
import eve.data.DroneType
import eve.data.EnvironmentType
import eve.data.EveData
import eve.data.ImplantType
import eve.data.ModuleType
import eve.data.ShipType
import eve.data.SubsystemType
import eve.data.TacticalModeType
import eve.data.ordering.IMPLANT_NUMBERS_COMPARATOR
import eve.data.ordering.LEARNING_IMPLANTS_COMPARATOR
import eve.data.ordering.SAME_SLOT_PIRATE_IMPLANTS_COMPARATOR
import eve.data.typeid.isAbyssalStorm
import eve.data.typeid.isCombatDrone
import eve.data.typeid.isMetaliminalStorm
import eve.data.typeid.isMiningDrone
import eve.data.typeid.isWormhole

import ixlavik.IxlavikContext
import ixlavik.fitting.Fit
import ixlavik.fitting.canDroneTypeBeFitted
import ixlavik.tournaments.TournamentRules

@Composable
fun rememberModuleCarousel(
    moduleType: ModuleType,
    shipType: ShipType,
    tournamentRules: TournamentRules?,
): Carousel<ModuleType> = if (moduleType.mutation != null) {
    // A mutated module has no variants to cycle through, so it is the only entry, and this branch
    // is not remembered.
    Carousel(
        list = listOf(moduleType),
    )
} else {
    val variationParentTypeId = moduleType.variationParentTypeId
    // Keyed on the variation parent rather than the module itself, so stepping between variants of
    // the same parent reuses the cached list.
    remember(variationParentTypeId, shipType, tournamentRules) {
        val metaGroupOrder = ixlavik.utils.metaGroupOrder

        val eveData = IxlavikContext.eveData

        // The sort uses meta group rank, then meta level, power, CPU and capacitor need, with null
        // needs counted as 0. itemId breaks any remaining tie, so the order is stable across
        // rebuilds.
        val moduleTypes = eveData
            .moduleTypesByVariationParentTypeId(variationParentTypeId)
            .filter { tournamentRules == null || isModuleLegal(tournamentRules, it, shipType) }
            .sortedWith(
                compareBy(
                    { metaGroupOrder[it.metaGroupId] },
                    { it.metaLevel ?: 0 },
                    { it.powerNeed ?: 0 },
                    { it.cpuNeed ?: 0 },
                    { it.capacitorNeed ?: 0 },
                    { it.itemId },
                ),
            )
        Carousel(
            list = moduleTypes,
        )
    }
}

@Composable
fun rememberChargeCarousel(
    moduleType: ModuleType,
    tournamentRules: TournamentRules?,
): Carousel<ChargeType> = remember(moduleType, tournamentRules) {
    // The grouping order is kept after flattening, so charges stay clustered by group.
    val chargeTypes = chargeGrouping(moduleType)
        .flatten()
        .filter { tournamentRules == null || isChargeLegal(tournamentRules, it, moduleType) }
    Carousel(
        list = chargeTypes,
    )
}

/**
 * Sorts by meta level first. Booleans sort false before true, so names without "Integrated" come
 * before those with it, and the same holds for "Augmented". Damage type and itemId settle
 * remaining ties.
 */
private val STD_DRONE_CAROUSEL_ORDER = compareBy<DroneType>(
    { it.metaLevel ?: 0 },
    { it.name.contains("Integrated") },
    { it.name.contains("Augmented") },
    { it.primaryDamageType },
    { it.itemId },
)

@Composable
private fun rememberCarouselCombatDroneTypes(
    droneType: DroneType,
): List<DroneType> {
    val marketGroup = droneType.marketGroup
    // Without a market group there is nothing to look up, so the drone is offered alone.
    if (marketGroup == null) {
        return listOf(droneType)
    }
    // All combat drones sharing a market group share one cached, sorted list.
    return remember(marketGroup) {
        IxlavikContext.eveData.droneTypesByMarketGroup(marketGroup)
            .sortedWith(STD_DRONE_CAROUSEL_ORDER)
    }
}

@Composable
private fun rememberCarouselDroneTypesByVariationParentTypeId(
    droneType: DroneType,
): List<DroneType> {
    val variationParentTypeId = droneType.variationParentTypeId
    return remember(variationParentTypeId) {
        IxlavikContext.eveData.droneTypesByVariationParentTypeId(variationParentTypeId)
            .sortedWith(STD_DRONE_CAROUSEL_ORDER)
    }
}

@Composable
private fun rememberCarouselDroneTypesByKind(
    filter: (EveData, DroneType) -> Boolean,
): List<DroneType> = remember(filter) {
    IxlavikContext.eveData.droneTypes
        .filter { filter(IxlavikContext.eveData, it) }
        .sortedWith(compareBy({ it.bandwidthUsed }, { it.metaLevel ?: 0 }))
}

@Composable
fun rememberCarouselDroneTypes(
    droneType: DroneType,
    fit: Fit,
    tournamentRules: TournamentRules?,
): List<DroneType> {
    if (droneType.mutation != null) {
        return listOf(droneType)
    }

    val eveData = IxlavikContext.eveData
    val carouselDroneTypes = when {
        isCombatDrone(eveData, droneType) -> rememberCarouselCombatDroneTypes(droneType)
        isMiningDrone(eveData, droneType) -> rememberCarouselDroneTypesByVariationParentTypeId(droneType)
        else -> {
            // The predicates are tried in this order and the first match wins, so a drone matching
            // two kinds is grouped by the earlier one.
            val kind = listOf(
                ::isEcmDrone,
                ::isTargetPainterDrone,
                ::isSensorDampenerDrone,
                ::isTrackingDisruptorDrone,
                ::isEnergyNeutralizerDrone,
                ::isStasisWebifierDrone,
                ::isArmorLogisticDrone,
                ::isShieldLogisticDrone,
                ::isHullLogisticDrone,
            ).firstOrNull { it(eveData, droneType) }
            // A drone that matches no known kind is offered alone.
            kind?.let { rememberCarouselDroneTypesByKind(it) } ?: listOf(droneType)
        }
    }

    // These fit totals are cache keys, so the list is filtered again whenever the fit's drone
    // bandwidth, bay size or active-drone limit changes.
    val totalBandwidth = fit.drones.bandwidth.total.toDouble()
    val totalDroneBay = fit.drones.capacity.total.toInt()
    val maxActiveDrones = fit.drones.activeCount.total.toInt()
    return remember(
        droneType,
        carouselDroneTypes,
        totalBandwidth,
        totalDroneBay,
        maxActiveDrones,
        tournamentRules,
    ) {
        // Drops drones the tournament rules reject and drones that cannot fit within the current
        // bandwidth, bay and active-count limits.
        carouselDroneTypes.filter {
            isDroneLegal(tournamentRules, it) && canDroneTypeBeFitted(it, totalBandwidth, totalDroneBay, maxActiveDrones)
        }
    }
}

@Composable
fun rememberImplantCarousel(
    implantType: ImplantType,
    tournamentRules: TournamentRules?,
): Carousel<ImplantType> = remember(implantType.variationParentTypeId, tournamentRules) {
    val implantTypes = IxlavikContext.eveData.implantTypes
        .byVariationParentTypeId(implantType.variationParentTypeId)
        .filter { tournamentRules == null || isImplantLegal(tournamentRules, it) }
        .sortedWith(IMPLANT_NUMBERS_COMPARATOR.then(LEARNING_IMPLANTS_COMPARATOR).then(SAME_SLOT_PIRATE_IMPLANTS_COMPARATOR))
    Carousel(
        list = implantTypes,
    )
}

@Composable
fun rememberBoosterCarousel(
    boosterType: BoosterType,
    tournamentRules: TournamentRules?,
): Carousel<BoosterType> = remember(boosterType.variationParentTypeId, tournamentRules) {
    val boosterTypes = run {
        val attributes = IxlavikContext.eveData.attributes
        // Each attribute is paired with whether a higher value is better for that booster effect.
        val attributesOfInterest = listOf(
            attributes.shieldBoostMultiplier to true,
            attributes.armorDamageAmountBonus to true,
            attributes.capacitorCapacityBonus to true,
            attributes.signatureRadiusBonus to false,
            attributes.trackingSpeedBonus to true,
            attributes.rangeSkillBonus to true,
            attributes.falloffBonus to true,
            attributes.aoeCloudSizeBonus to false,
            attributes.velocityBonus to true,
            attributes.damageMultiplierBonus to true,
        )

        val legalBoosterTypes = IxlavikContext.eveData
                .boosterTypesByVariationParentTypeId(boosterType.variationParentTypeId)
            .filter { tournamentRules == null || isBoosterLegal(tournamentRules, it) }

        // The first attribute of interest that all the boosters have determines the order
        val primaryAttribute = attributesOfInterest.firstOrNull { (attr, _) ->
            legalBoosterTypes.all { it.hasAttribute(attr) }
        }

        // When no listed attribute is present on every legal booster, there is no common measure,
        // so the boosters fall back to name order.
        if (primaryAttribute == null) {
            legalBoosterTypes.sortedWith(compareBy { it.name })
        } else {
            val (attr, higherIsBetter) = primaryAttribute
            // For example, with values 5 and 10, higher-is-better gives keys 5 and 10, so 5 comes
            // first. Lower-is-better gives keys -5 and -10, so 10 comes first. Either way the less
            // favourable booster leads, and name breaks ties.
            val mult = if (higherIsBetter) { 1 } else { -1 }
            legalBoosterTypes.sortedWith(compareBy({ it.attributeValue(attr).toDouble() * mult }, BoosterType::name))
        }
    }
    Carousel(
        list = boosterTypes,
    )
}

/**
 * The key type depends on the environment's kind. Wormholes use the full name. Metaliminal storms
 * use a Boolean, so names without "Strong" sort first. Abyssal storms use the name's last word, so
 * "A B" sorts by "B".
 */
private fun sortKey(environmentType: EnvironmentType): Comparable<*> {
    val eveData = IxlavikContext.eveData
    return when {
        isWormhole(eveData, environmentType) -> environmentType.name
        isMetaliminalStorm(eveData, environmentType) -> environmentType.name.startsWith("Strong")
        isAbyssalStorm(eveData, environmentType) -> environmentType.name.substringAfterLast(' ')
        else -> environmentType.name
    }
}

@Composable
fun rememberEnvironmentCarousel(
    environmentType: EnvironmentType,
    tournamentRules: TournamentRules?,
): Carousel<EnvironmentType> = remember(environmentType.variationParentTypeId, tournamentRules) {
    // When the rules do not allow environments, only the current environment is offered.
    val environmentTypes = if (!hasEnvironments(tournamentRules)) {
        listOf(environmentType)
    } else {
        IxlavikContext.eveData
            .environmentTypesByVariationParentTypeId(environmentType.variationParentTypeId)
            .sortedWith(compareBy(::sortKey, { it.itemId }))
    }
    Carousel(
        list = environmentTypes,
    )
}

@Composable
fun rememberTacticalModeCarousel(
    shipType: ShipType,
): Carousel<TacticalModeType> = remember(shipType) {
    // Tactical modes are sorted by their kind.
    Carousel(
        list = IxlavikContext.eveData
            .tacticalModeTypes(shipType)
            .values
            .sortedWith(compareBy { it.kind }),
    )
}

@Composable
fun rememberSubsystemCarousel(
    shipType: ShipType,
    subsystemKind: SubsystemType.Kind,
): Carousel<SubsystemType> = remember(shipType, subsystemKind) {
    // Subsystems of the requested kind for this ship are sorted by itemId.
    val subsystems = IxlavikContext.eveData
        .subsystemTypes(shipType)
        .get(subsystemKind)
        .sortedWith(compareBy { it.itemId })
    Carousel(
        list = subsystems,
    )
}
