/*
 * Runs the optimizer on the displayed fit inside a timed action, building its config from the
 * current parameters, then clears the stored job.
 */
package ixlavik.optimizer

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job
import ixlavik.IxlavikContext
import ixlavik.timeAction
import ixlavik.fitting.Fit
import kotlin.time.DurationUnit

internal suspend fun optimizeFit(
    optimizer: FitOptimizer,
    displayedFit: Fit,
    optimizationParams: MutableState<OptimizationParams>,
    saConfig: MutableState<SimulatedAnnealingConfig>,
    optimizationJob: MutableState<Job?>
) {
    timeAction("Optimizing fit", DurationUnit.MILLISECONDS, 0) {
        optimizer.optimize(
            displayedFit,
            optimizationParams.value.toOptimizationConfig(IxlavikContext.eveData),
            saConfig.value,
        )
    }
    // Reached only after optimize returns; an exception or cancellation skips it and leaves the
    // job set.
    optimizationJob.value = null
}
