package ixlavik

import androidx.compose.ui.unit.Density
import eve.data.ChargeType
import eve.data.EveData
import eve.data.ModuleType
import eve.data.ShipType
import ixlavik.fitting.Fit
import java.io.File
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.DurationUnit
import kotlin.time.TimeSource

/**
 * The folder of the user's files; the system property "ixlavik.userFilesDir" points it elsewhere.
 */
val USER_FILES_DIR: File = File(System.getProperty("ixlavik.userFilesDir") ?: File(System.getProperty("user.home"), ".ixlavik").path)
    .also { it.mkdirs() }

/**
 * Uses the monotonic clock, so wall-clock changes do not skew the time. Nothing is printed if
 * block throws.
 */
inline fun <T> timeAction(name: String, unit: DurationUnit, decimals: Int, block: () -> T): T {
    val start = TimeSource.Monotonic.markNow()
    return block().also {
        println("$name took ${start.elapsedNow().toString(unit, decimals)}")
    }
}

/**
 * Like runCatching, but lets cancellation through.
 */
inline fun <T> runCatchingExceptCancellation(block: () -> T): Result<T> = try {
    Result.success(block())
} catch (e: CancellationException) {
    // Rethrown so that coroutine cancellation never becomes a failure result.
    throw e
} catch (e: Throwable) {
    Result.failure(e)
}

/**
 * Builds, in the background, the attribute tables that the item info views read.
 */
fun eveDataInitialization(eveData: EveData) {
    for (itemType in eveData.shipTypes + eveData.moduleTypes)
        // Read only for its side effect. The value is discarded.
        itemType.attributeValues.all
}

/**
 * Runs the fitting code over a temporary fit of [shipType], so the first real edit is quick.
 * [density] is for rendering the fit editor off-screen, once there is a fit editor.
 */
suspend fun Fit.warmupTemporaryFit(
    density: Density,
    shipType: ShipType,
    neut: ModuleType,
    capBooster: ModuleType,
    damageControl: ModuleType,
    capBoosterCharge: ChargeType,
) {
    val fit = this
    IxlavikContext.fits.fittingEngine.modify {
        // Each module goes into slot index 0 of its kind.
        fitModule(fit, neut, 0)
        setCharge(fitModule(fit, capBooster, 0), capBoosterCharge)
        fitModule(fit, damageControl, 0)
    }
    // Reading these makes the engine compute them now. The values are discarded.
    fit.defenses.ehp
    fit.capacitor.stability
    fit.fitting.cpu.used
}
