/*
 * Turns the module's structure HP repaired per second into EHP using the fit's structure defenses.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

object ModuleEffectSourcesStructureEhpRepairRate : EffectSourcesRowProperty<Module, Double> {
    @Composable
    override operator fun invoke(
        fit: Fit,
        part: Module,
    ): Double? = part
        .structureHpRepairedPerSecond
        ?.let(fit.defenses.structure::toEhp)
}
