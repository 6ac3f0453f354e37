/*
 * Looks up item prices by item id, with user overrides taking precedence over market prices, and
 * totals them over items and fits. ItemsPriceInfo carries a total together with flags for whether
 * any part had an unknown or overridden price; adding two infos sums the prices and ORs the flags.
 * Overrides live in Compose state and every change is also handed to the callback.
 */
package ixlavik

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import eve.data.EveItemType
import eve.data.asIsk
import ixlavik.fitting.CargoItem
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.EveItem
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

class EveItemPrices(
    private val prices: Map<Int, Double>,
    priceOverrides: Map<Int, Double>,
    private val onOverridesChanged: (Map<Int, Double>) -> Unit,
) {
    /**
     * Compose state, so prices shown in the UI follow override edits.
     */
    var priceOverrides: Map<Int, Double> by mutableStateOf(priceOverrides)
        private set

    /**
     * A null price removes the override.
     */
    fun setPriceOverride(itemType: EveItemType, price: Double?) {
        // Builds a new immutable map rather than mutating one, so the state write is observed.
        priceOverrides = if (price == null) priceOverrides - itemType.itemId else priceOverrides + (itemType.itemId to price)
        // The callback always gets the whole override map after the change, not only the edited
        // entry.
        onOverridesChanged(priceOverrides)
    }

    fun marketPrice(itemType: EveItemType): Double? = prices[itemType.itemId]

    /**
     * An override wins over the market price; null means the item has neither.
     */
    fun getPrice(itemType: EveItemType): Double? = priceOverrides[itemType.itemId] ?: prices[itemType.itemId]

    private fun priceInfoOf(itemType: EveItemType, amount: Int): ItemsPriceInfo {
        val override = priceOverrides[itemType.itemId]
        val price = override ?: prices[itemType.itemId]
        return ItemsPriceInfo(
            price = (price ?: 0.0) * amount,
            priceIsUnknown = price == null,
            priceIsOverride = override != null
        )
    }

    /**
     * The amount is the group size for drones, the stack amount for cargo, and 1 for anything
     * else.
     */
    fun priceInfoOf(item: EveItem<*>): ItemsPriceInfo = priceInfoOf(
        itemType = item.type,
        amount = when (item) {
            is DroneGroup -> item.size
            is CargoItem -> item.amount
            else -> 1
        }
    )

    fun priceInfo(items: Iterable<EveItem<*>>): ItemsPriceInfo =
        items.fold(ItemsPriceInfo.None) { total, item -> total + priceInfoOf(item) }

    fun chargesPrice(modules: Iterable<Module>): ItemsPriceInfo =
        priceInfo(modules.mapNotNull { it.loadedCharge })

    fun price(fit: Fit, considerDrones: Boolean): Double {
        // Covers the hull, modules with their loaded charges, subsystems, implants, boosters and
        // cargo; drones are added only when considerDrones is true.
        val items = listOf(fit.ship) + fit.modules + fit.modules.mapNotNull { it.loadedCharge } +
            (fit.subsystemByKind?.values ?: emptyList()) + fit.implants + fit.boosters + fit.cargohold
        return priceInfo(if (considerDrones) items + fit.drones else items).price
    }
}

data class ItemsPriceInfo(val price: Double, val priceIsUnknown: Boolean, val priceIsOverride: Boolean) {
    val uncertaintySuffix: String
        get() = (if (priceIsUnknown) PriceUnknownSymbol else "") + (if (priceIsOverride) PriceOverrideSymbol else "")

    fun toDisplayString(includeIcon: Boolean): String = "${price.asIsk(withUnits = includeIcon)}$uncertaintySuffix"

    /**
     * Adding null leaves the info unchanged.
     */
    operator fun plus(other: ItemsPriceInfo?): ItemsPriceInfo = if (other == null) this else ItemsPriceInfo(
        price = price + other.price,
        priceIsUnknown = priceIsUnknown || other.priceIsUnknown,
        priceIsOverride = priceIsOverride || other.priceIsOverride
    )

    companion object {
        // The starting value for sums: zero with both flags off.
        val None = ItemsPriceInfo(0.0, priceIsUnknown = false, priceIsOverride = false)
    }
}
