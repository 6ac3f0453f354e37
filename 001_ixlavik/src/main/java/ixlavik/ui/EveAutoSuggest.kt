/*
 * Builds autocomplete providers over the game item data held in EveData, covering ships, modules,
 * charges, drones, cargo, implants, boosters, tactical modes, environments, subsystems and market
 * items. Most providers are started with onBackgroundThread when the object is constructed. They
 * are read later through delegated properties or getOrWaitForCompleted. The Composable remember*
 * functions take one of these shared providers and wrap it with filterResults for a particular
 * ship, fit or slot. Compose rebuilds that filtered view only when the remember keys change.
 */
package ixlavik.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import eve.data.BoosterType
import eve.data.ChargeType
import eve.data.DroneType
import eve.data.EnvironmentType
import eve.data.EveData
import eve.data.EveItemType
import eve.data.ImplantType
import eve.data.ModuleOrDroneType
import eve.data.ModuleSlotType
import eve.data.ModuleType
import eve.data.PirateImplantSet
import eve.data.ShipType
import eve.data.SubsystemType
import eve.data.TacticalModeType
import eve.data.ordering.AGENCY_BOOSTER_COMPARATOR
import eve.data.ordering.CLASSIC_BOOSTER_COMPARATOR
import eve.data.ordering.IMPLANT_NUMBERS_COMPARATOR
import eve.data.ordering.LEARNING_IMPLANTS_COMPARATOR
import eve.data.ordering.SAME_SLOT_PIRATE_IMPLANTS_COMPARATOR
import eve.data.ordering.SAME_TYPE_PIRATE_IMPLANTS_COMPARATOR
import eve.data.typeid.isEmpireNavyFactionItem
import eve.data.typeid.isLowTierPirateFactionItem
import eve.data.utils.valueByEnum
import ixlavik.fitting.Fit
import ixlavik.fitting.Ship
import ixlavik.fitting.canDroneTypeBeFitted
import ixlavik.utils.autoSuggest
import ixlavik.utils.filterResults
import ixlavik.utils.getOrWaitForCompleted
import ixlavik.utils.getValue
import ixlavik.utils.onBackgroundThread

class EveAutoSuggest(private val eveData: EveData) {
    /**
     * Sorts by metaGroupId first, and by itemId only when the meta groups are equal; two items in
     * the same meta group with ids 10 and 12 list 10 first.
     */
    private val stdAutoSuggestComparator = compareBy<EveItemType> { it.metaGroupId } then compareBy { it.itemId }

    private val shipTypesDelegate = onBackgroundThread {
        autoSuggest(eveData.shipTypes, minChars = 2, selector = ShipType::name)
    }
    val shipTypes by shipTypesDelegate

    /**
     * Modules are grouped under a (slotType, rigSize) pair, and each group gets its own background
     * provider, so the lookup key must match this pair exactly.
     */
    private val moduleNamesBySlot = eveData.moduleTypes
        .groupBy { it.slotType to it.rigSize }
        .mapValues { (_, moduleTypes) -> onBackgroundThread {
            autoSuggest(moduleTypes, minChars = 2, selector = ModuleType::name, comparator = stdAutoSuggestComparator, includePluralForms = true)
        } }

    @Composable
    fun rememberForModules(ship: Ship, slotType: ModuleSlotType) : AutoSuggestCompletionProvider<ModuleType> {
        val shipType = ship.type
        // Only rig slots carry a rig size in the key; every other slot looks up its group with a
        // null rig size.
        val rigSize = if (slotType == ModuleSlotType.RIG) shipType.fitting.rigSize else null
        // Map.getValue throws NoSuchElementException when no module has this slot and rig size
        // pair. The provider is fetched on every composition, outside remember.
        val autoSuggest = moduleNamesBySlot.getValue(slotType to rigSize).getOrWaitForCompleted()

        // Spreading canFitModuleKeys into the remember keys rebuilds the ship::canFit filter
        // whenever any of those keys changes, not only when the ship or slot changes.
        return remember(ship, slotType, *ship.canFitModuleKeys.toTypedArray()) {
            filterResults(autoSuggest, ship::canFit)
        }
    }

    // Orders charges by rank: empire navy faction, tech 1, tech 2, low-tier pirate faction, then the rest
    private val chargeTypeAutosuggestComparator =
        Comparator<ChargeType> { a, b ->
            val aRank = when {
                // The when takes the first matching branch, so a charge that passes the empire
                // navy check ranks 0 even if a later check would also match.
                eveData.isEmpireNavyFactionItem(a) -> 0
                a.metaGroupId == eveData.metaGroups.tech1.id -> 1
                a.metaGroupId == eveData.metaGroups.tech2.id -> 2
                eveData.isLowTierPirateFactionItem(a) -> 3
                else -> 4
            }
            val bRank = when {
                eveData.isEmpireNavyFactionItem(b) -> 0
                b.metaGroupId == eveData.metaGroups.tech1.id -> 1
                b.metaGroupId == eveData.metaGroups.tech2.id -> 2
                eveData.isLowTierPirateFactionItem(b) -> 3
                else -> 4
            }
            (aRank.compareTo(bRank))
        }

    @Composable
    fun rememberForChargeTypes(moduleType: ModuleType): AutoSuggestCompletionProvider<ChargeType> {
        return remember(moduleType) {
            // Unlike most providers, this one is built inside remember on the composing thread,
            // once for each module type, and it starts suggesting after one character.
            autoSuggest(eveData.chargesForModule(moduleType), minChars = 1, selector = ChargeType::name, comparator = chargeTypeAutosuggestComparator)
        }
    }

    private val droneTypesDelegate = onBackgroundThread {
        autoSuggest(eveData.droneTypes, minChars = 2, selector = DroneType::name, comparator = stdAutoSuggestComparator, includePluralForms = true)
    }
    private val droneTypes by droneTypesDelegate

    @Composable
    fun rememberForDroneTypes(fit: Fit): AutoSuggestCompletionProvider<DroneType> {
        // The fit's drone limits are read as plain numbers so they can serve as remember keys. The
        // filter is rebuilt only when bandwidth, bay capacity or active count changes, not on
        // every change to the fit.
        val totalBandwidth = fit.drones.bandwidth.total.toDouble()
        val totalDroneBay = fit.drones.capacity.total.toInt()
        val maxActiveDrones = fit.drones.activeCount.total.toInt()

        return remember(totalBandwidth, totalDroneBay, maxActiveDrones) {
            filterResults(droneTypes) { droneType -> canDroneTypeBeFitted(droneType, totalBandwidth, totalDroneBay, maxActiveDrones) }
        }
    }

    private val cargoItemTypesDelegate = onBackgroundThread {
        autoSuggest(
            eveData.cargoItemTypes,
            minChars = 2,
            selector = EveItemType::name,
            comparator = compareBy<EveItemType> { it !is ChargeType } then Comparator { a: EveItemType, b: EveItemType ->
                when {
                    a is ChargeType && b is ChargeType -> chargeTypeAutosuggestComparator.compare(a, b)

                    else -> stdAutoSuggestComparator.compare(a, b).takeIf { it != 0 } ?: (a.name compareTo b.name)
                }
            })
    }
    val cargoItemTypes by cargoItemTypesDelegate

    private val pricedItemTypesDelegate = onBackgroundThread {
        // Built from the same cargo item list as cargoItemTypes, but no comparator is passed, so
        // the ordering is whatever autoSuggest uses by default.
        autoSuggest(
            eveData.cargoItemTypes,
            minChars = 2,
            selector = EveItemType::name,
        )
    }
    val pricedItemTypes by pricedItemTypesDelegate

    private val implantTypesDelegate = onBackgroundThread {
        autoSuggest(
            eveData.implantTypes,
            minChars = 2,
            selector = ImplantType::name,
            comparator = IMPLANT_NUMBERS_COMPARATOR then LEARNING_IMPLANTS_COMPARATOR then SAME_SLOT_PIRATE_IMPLANTS_COMPARATOR then SAME_TYPE_PIRATE_IMPLANTS_COMPARATOR then compareBy<ImplantType> { it.name },
        )
    }
    val implantTypes by implantTypesDelegate

    @Composable
    fun rememberForImplantTypes(implantSlot: Int) : AutoSuggestCompletionProvider<ImplantType> {
        return remember(implantSlot) {
            // Filters the shared implant provider down to one slot number, rebuilt only when the
            // slot changes.
            filterResults(implantTypes) { it.slot == implantSlot }
        }
    }

    private val pirateImplantSetsDelegate = onBackgroundThread {
        autoSuggest(
            eveData.implantTypes.pirateSets,
            minChars = 2,
            selector = PirateImplantSet::name,
            comparator = compareBy(PirateImplantSet::grade, PirateImplantSet::name)
        )
    }
    val pirateImplantSets by pirateImplantSetsDelegate

    private val boosterTypesDelegate = onBackgroundThread {
        autoSuggest(
            eveData.boosterTypes,
            minChars = 2,
            selector = BoosterType::name,
            comparator = CLASSIC_BOOSTER_COMPARATOR then AGENCY_BOOSTER_COMPARATOR then compareBy<BoosterType> { it.name },
        )
    }
    val boosterTypes by boosterTypesDelegate

    @Composable
    fun rememberForBoosterTypes(boosterSlot: Int) : AutoSuggestCompletionProvider<BoosterType> {
        return remember(boosterSlot) {
            filterResults(boosterTypes) { it.slot == boosterSlot }
        }
    }

    /**
     * Builds one provider per ship type that has tactical modes, over that ship's modes ordered by
     * kind, and matches on each mode's short name.
     */
    private val tacticalModesByShipType = eveData.tacticalModeTypesByShipType.mapValues { (_, tacticalModeTypeByKind) ->
        onBackgroundThread {
            autoSuggest(
                tacticalModeTypeByKind.values,
                minChars = 1,
                selector = { it.shortName() },
                comparator = compareBy<TacticalModeType> { it.kind }
            )
        }
    }

    /**
     * A ship type missing from the map raises IllegalArgumentException instead of returning an
     * empty provider.
     */
    fun tacticalModes(shipType: ShipType) =
        (tacticalModesByShipType[shipType]
            ?: throw IllegalArgumentException("The ship type $shipType does not use tactical modes")
        ).getOrWaitForCompleted()

    private val environmentTypesDelegate = onBackgroundThread {
        autoSuggest(
            eveData.environmentTypes,
            minChars = 1,
            selector = EnvironmentType::name,
            comparator = compareBy<EnvironmentType> { it.name }
        )
    }
    val environmentTypes by environmentTypesDelegate

    /**
     * For each ship type, valueByEnum is given a function that starts one background provider per
     * SubsystemType.Kind, fed with that ship's subsystems of that kind.
     */
    private val subsystemTypesByShipTypeAndKind =
        eveData.subsystemTypeByShipType.mapValues { (_, subsystemTypeByKind) ->
            valueByEnum { kind: SubsystemType.Kind ->
                onBackgroundThread {
                    autoSuggest(
                        subsystemTypeByKind[kind],
                        minChars = 1,
                        selector = { it.shortName(singleName = false) },
                        comparator = compareBy<SubsystemType> { it.name }
                    )
                }
            }
        }

    /**
     * Fails with IllegalArgumentException when either the ship type or the kind has no entry.
     */
    fun subsystemTypes(shipType: ShipType, subsystemKind: SubsystemType.Kind) =
        (subsystemTypesByShipTypeAndKind[shipType]?.get(subsystemKind)
            ?: throw IllegalArgumentException("Ship type $shipType cannot fit subsystems of kind $subsystemKind")
                ).getOrWaitForCompleted()

    /**
     * Each call starts a separate background build over the filtered modules followed by the
     * filtered drones, all ordered together by meta group and item id.
     */
    private fun filteredModulesAndDrones(filter: (ModuleOrDroneType) -> Boolean) = onBackgroundThread {
        autoSuggest(
            eveData.moduleTypes.filter(filter) + eveData.droneTypes.filter(filter),
            minChars = 2,
            selector = ModuleOrDroneType::name,
            comparator = stdAutoSuggestComparator,
            includePluralForms = true
        )
    }

    /**
     * Uses the modules and drones that eveData.isOffensive accepts.
     */
    private val hostileModulesAndDronesDelegate = filteredModulesAndDrones { eveData.isOffensive(it) }
    val hostileModulesAndDrones by hostileModulesAndDronesDelegate

    /**
     * Uses the modules and drones that eveData.isAssistive accepts.
     */
    private val friendlyModulesAndDronesDelegate = filteredModulesAndDrones { eveData.isAssistive(it) }
    val friendlyModulesAndDrones by friendlyModulesAndDronesDelegate

    /**
     * Unlike the others, this provider uses lazy. It is built on whichever thread first reads
     * allMarketItems, over items from every market group, and needs three characters before it
     * suggests anything.
     */
    private val allMarketItemsDelegate = lazy {
        autoSuggest(eveData.itemTypesByMarketGroup.values.flatten(), minChars = 3, selector = EveItemType::name)
    }
    val allMarketItems by allMarketItemsDelegate
}
