/*
 * Returns the module's structureHpRepairedPerSecond unchanged, as raw HP per second with no EHP
 * conversion, or null when there is none.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

object ModuleEffectSourcesStructureHpRepairRate : EffectSourcesRowProperty<Module, Double> {
    @Composable
    override operator fun invoke(
        fit: Fit,
        part: Module,
    ): Double? = part.structureHpRepairedPerSecond
}
