package ixlavik.optimizer

import eve.data.ModuleSlot
import eve.data.ModuleSlotType
import eve.data.ModuleType
import eve.data.ShipType
import eve.data.asIsk
import eve.data.utils.ValueByEnum
import ixlavik.EveItemPrices
import ixlavik.fitting.Fit

class OptimizationConfig(
    val score: ScoreFunction,
    val fittableModulesBySlotType: ValueByEnum<ModuleSlotType, List<ModuleType>>,
    val fittableNewModulesBySlotType: ValueByEnum<ModuleSlotType, List<ModuleType>> = fittableModulesBySlotType,
    val allowedSlotChanges: List<Pair<ModuleSlot, AllowedSlotChange>>,
    val pricesAndLimit: Pair<EveItemPrices, Double>?,
) {
    /**
     * Sets of the per-slot-type lists, allowing fast membership checks; duplicates in the lists
     * collapse.
     */
    val fittableModuleSetsBySlotType: ValueByEnum<ModuleSlotType, Set<ModuleType>> =
        ModuleSlotType.values().map { fittableModulesBySlotType[it].toSet() }.toTypedArray()
            .let(::ValueByEnum)

    constructor(
        score: ScoreFunction,
        fittableModules: Collection<ModuleType>,
        fittableNewModules: Collection<ModuleType> = fittableModules,
        allowedSlotChanges: List<Pair<ModuleSlot, AllowedSlotChange>>,
        pricesAndLimit: Pair<EveItemPrices, Double>?,
    ) : this(
        score = score,
        fittableModulesBySlotType = groupByEnum(fittableModules),
        fittableNewModulesBySlotType = groupByEnum(fittableNewModules),
        allowedSlotChanges = allowedSlotChanges,
        pricesAndLimit = pricesAndLimit,
    )

    companion object {
        // Each slot type gets its own list, empty when no module of that type is given.
        private fun groupByEnum(modules: Collection<ModuleType>): ValueByEnum<ModuleSlotType, List<ModuleType>> {
            val destination = ValueByEnum<ModuleSlotType, MutableList<ModuleType>>(
                Array(ModuleSlotType.values().size) { mutableListOf() }
            )
            for (module in modules) {
                destination[module.slotType].add(module)
            }
            return destination
        }
    }

    /**
     * Returns a config whose module choices are limited to those the fit's ship can fit and, when a price limit is
     * set, to those affordable within what remains of the limit after the fit's fixed costs.
     */
    fun reduceToFit(fit: Fit): OptimizationConfig {
        data class PriceLimitData(
            val fittablePriceLimit: Double,
            val acceptablePriceFilter: (ModuleType) -> Boolean,
            val prices: EveItemPrices,
        )

        fun filterModules(
            shipType: ShipType,
            priceLimitData: PriceLimitData?,
            modules: Collection<ModuleType>,
        ): List<ModuleType> = modules
            .filter { moduleType ->
                shipType.canFit(moduleType) && priceLimitData?.acceptablePriceFilter?.invoke(moduleType) ?: true
            }

        val shipType = fit.ship.type

        val priceLimitData = pricesAndLimit?.let { (prices, totalPriceLimit) ->
            // the fixed cost is the cost that will paid no matter what. The variable cost is the cost of the modules that can be changed.
            val fixedCost = prices.price(fit, considerDrones = true) - variableCost(prices, fit)

            // We remove the cost of any modules that are not allowed to change, so the remaining modules can be at most the unconsumed remainder of the price limit.
            val fittablePriceLimit = totalPriceLimit - fixedCost
            // Fails when the unchangeable parts of the fit alone exceed the total limit. Example:
            // a 100M limit with 120M of fixed cost gives -20M and throws.
            require(fittablePriceLimit >= 0.0) { "The price limit after subtracting fixed costs is negative: ${fittablePriceLimit.asIsk()}" }

            // Filter out modules that are too expensive from the choices.
            val acceptablePriceFilter = { moduleType: ModuleType ->
                prices.getPrice(moduleType)?.let { it <= fittablePriceLimit } ?: false
            }

            PriceLimitData(
                fittablePriceLimit = fittablePriceLimit,
                acceptablePriceFilter = acceptablePriceFilter,
                prices = prices,
            )
        }

        val fittableModulesBySlotType: ValueByEnum<ModuleSlotType, List<ModuleType>> = ModuleSlotType.values()
            .map { slotType -> filterModules(shipType, priceLimitData, fittableModulesBySlotType[slotType]) }
            .toTypedArray()
            .let(::ValueByEnum)

        val fittableNewModulesBySlotType: ValueByEnum<ModuleSlotType, List<ModuleType>> = ModuleSlotType.values()
            .map { slotType -> filterModules(shipType, priceLimitData, fittableNewModulesBySlotType[slotType]) }
            .toTypedArray()
            .let(::ValueByEnum)

        // The returned config carries the reduced limit (total minus fixed cost), so calling
        // reduceToFit on the result again would subtract the fixed cost a second time.
        return OptimizationConfig(
            score = score,
            fittableModulesBySlotType = fittableModulesBySlotType,
            fittableNewModulesBySlotType = fittableNewModulesBySlotType,
            allowedSlotChanges = allowedSlotChanges,
            pricesAndLimit = priceLimitData?.let { Pair(it.prices, it.fittablePriceLimit) },
        )
    }

    /**
     * Sums the current price of whatever occupies each changeable slot; an empty slot or an
     * unpriced module adds 0. Example: two changeable slots holding 3M and 5M ISK modules give 8M.
     */
    fun variableCost(prices: EveItemPrices, fit: Fit): Double =
        allowedSlotChanges.sumOf { (slot, _) ->
            fit.modules.inSlot(slot)
                ?.type
                ?.let { prices.getPrice(it) }
                ?: 0.0
        }
}
