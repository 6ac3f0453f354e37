/*
 * Keeps the app's item prices current. On start it loads price overrides and any cached prices
 * from files in USER_FILES_DIR and publishes them to IxlavikContext. It then loops forever,
 * fetching fresh prices over ESI every six hours, replacing IxlavikContext.eveItemPrices and
 * rewriting the cache each time. Both files hold an Int count followed by that many Int item id
 * and Double price pairs.
 */
package ixlavik

import ixlavik.esi.getAllItemPrices
import ixlavik.esi.marketApi
import ixlavik.utils.data
import ixlavik.utils.sendEsiRequestWithRetry
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.DurationUnit
import kotlin.time.measureTimedValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

const val PriceUnknownSymbol = "*"
const val PriceOverrideSymbol = "†"

private val PriceUpdatePeriod = 6.hours

suspend fun keepEveItemPricesUpdated(scope: CoroutineScope) {
    var priceOverrides = readPriceOverrides()
    // Updating the local var means each EveItemPrices built later in the loop gets the newest
    // overrides. The file write is launched on scope so the caller is not blocked.
    fun onOverridesChanged(overrides: Map<Int, Double>) {
        priceOverrides = overrides
        scope.launch { writePriceOverrides(overrides) }
    }

    val (cachedPrices, cachedPricesTime) = readCachedPricesAndLastUpdateTime()
    val now = System.currentTimeMillis()
    val updatePeriodMs = PriceUpdatePeriod.inWholeMilliseconds
    if (cachedPrices != null) {
        println("Using cached item prices")
        IxlavikContext.eveItemPrices = EveItemPrices(
            cachedPrices,
            priceOverrides,
            ::onOverridesChanged,
        )
    }

    // With a six-hour period (21,600,000 ms) and a cache written two hours ago, the wait is four
    // hours. With no cache, cachedPricesTime is 0, so the result is negative and is clamped to 0.
    // A cache time in the future would give more than the period, so it is clamped to the full
    // period.
    val timeToNextUpdateMs = (updatePeriodMs - (now - cachedPricesTime)).coerceIn(0, updatePeriodMs)
    println("Time until next prices update: ${timeToNextUpdateMs.milliseconds}")
    // Without cached prices there is nothing to show yet, so the first fetch runs at once.
    if (cachedPrices != null) delay(timeToNextUpdateMs)

    while (true) {
        println("Updating item prices")
        val prices = fetchPrices()
        IxlavikContext.eveItemPrices = EveItemPrices(
            prices,
            priceOverrides,
            ::onOverridesChanged,
        )
        writePricesCache(prices)
        delay(PriceUpdatePeriod)
    }
}

private fun readPriceOverrides(): Map<Int, Double> = File(USER_FILES_DIR, "price_overrides.dat")
    .takeIf { it.exists() }
    ?.let { file ->
        val (overrides, duration) = measureTimedValue {
            buildMap {
                FileInputStream(file).buffered().data().use { data ->
                    repeat(data.readInt()) {
                        val itemId = data.readInt()
                        val priceOverride = data.readDouble()
                        // Don't add overrides for items that aren't in the data bundle
                        IxlavikContext.eveData.pricedItemTypeOrNull(itemId) ?: return@repeat
                        put(itemId, priceOverride)
                    }
                }
            }
        }
        println("Loading price overrides took ${duration.toString(DurationUnit.MILLISECONDS)}")
        overrides
    }
    ?: emptyMap()

private fun writePriceOverrides(overrides: Map<Int, Double>) =
    FileOutputStream(File(USER_FILES_DIR, "price_overrides.dat"))
        .buffered()
        .data()
        .use { data ->
            data.writeInt(overrides.size)
            // The write order must match what readPriceOverrides reads: the count first, then an
            // id and a price for each entry.
            overrides.forEach { (itemId, price) -> data.writeInt(itemId); data.writeDouble(price) }
        }

private fun readCachedPricesAndLastUpdateTime(): Pair<Map<Int, Double>?, Long> {
    return File(USER_FILES_DIR, "prices.dat")
        .takeIf { it.exists() }
        ?.let {
            // File.lastModified returns 0 when the time cannot be read, so the cache is treated as
            // missing.
            val lastModified = it.lastModified().takeIf { t -> t != 0L } ?: return null to 0L
            val (prices, duration) = measureTimedValue {
                buildMap {
                    FileInputStream(it).buffered().data().use { data ->
                        repeat(data.readInt()) {
                            val itemId = data.readInt()
                            val price = data.readDouble()
                            put(itemId, price)
                        }
                    }
                }
            }
            println("Loading cached prices took ${duration.toString(DurationUnit.MILLISECONDS)}")
            prices to lastModified
        }
        ?: (null to 0L)
}

private fun writePricesCache(prices: Map<Int, Double>) =
    FileOutputStream(File(USER_FILES_DIR, "prices.dat"))
        .buffered()
        .data()
        .use { file ->
            file.writeInt(prices.size)
            prices.forEach { (typeId, price) ->
                file.writeInt(typeId)
                file.writeDouble(price)
            }
        }

private suspend fun fetchPrices(): Map<Int, Double> {
    val prices = sendEsiRequestWithRetry(onFirstException = {
        System.err.println(
            "Failed to retrieve prices.\n${it.javaClass.simpleName} ${it.message}"
        )
    }) {
        marketApi.getAllItemPrices()
    }

    return buildMap {
        // Items whose averagePrice is null are left out, so they have no entry in the map.
        prices.forEach { it.averagePrice?.let { p -> put(it.typeId, p) } }
    }
}
