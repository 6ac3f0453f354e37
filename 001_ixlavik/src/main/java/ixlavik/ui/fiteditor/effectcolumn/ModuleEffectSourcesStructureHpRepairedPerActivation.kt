/*
 * Unwraps the module's structureHpRepaired value as raw HP per activation with no EHP conversion;
 * it is null when the property is absent.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

object ModuleEffectSourcesStructureHpRepairedPerActivation : EffectSourcesRowProperty<Module, Double> {
    @Composable
    override operator fun invoke(
        fit: Fit,
        part: Module,
    ): Double? = part
        .structureHpRepaired
        ?.value
}
