/*
 * Unwraps the module's structureHpRepaired value and converts it through the fit's structure
 * toEhp; a null property or value gives a null result.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

object ModuleEffectSourcesStructureEhpRepairedPerActivation : EffectSourcesRowProperty<Module, Double> {
    @Composable
    override operator fun invoke(
        fit: Fit,
        part: Module,
    ): Double? = part
        .structureHpRepaired
        ?.value
        ?.let(fit.defenses.structure::toEhp)
}
