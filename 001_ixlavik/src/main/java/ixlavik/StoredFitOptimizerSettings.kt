/*
 * Stores serializable optimizer settings; any field missing from stored data takes its default
 * value.
 */
package ixlavik

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Concurrency defaults to a quarter of the processors, at least one (8 give 2, 2 give 1);
 * iterationsPerTemperature is stored under the name iterationsPerTemp.
 */
@Serializable
data class StoredFitOptimizerSettings(
    var concurrentExecutions: Int = (Runtime.getRuntime().availableProcessors() / 4).coerceAtLeast(1),
    var coolingRate: Double = 0.9999,
    @SerialName(value = "iterationsPerTemp")
    var iterationsPerTemperature: Int = 10,
    var priceLimit: Double = 100_000_000.0,
    var priceLimitEnabled: Boolean = false,
)
