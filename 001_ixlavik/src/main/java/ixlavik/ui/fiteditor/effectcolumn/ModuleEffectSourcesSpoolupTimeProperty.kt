/*
 * Supplies the module's spoolupTime as a plain Double row value, or null when the module reports
 * none.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

object ModuleEffectSourcesSpoolupTimeProperty : EffectSourcesRowProperty<Module, Double> {
    @Composable
    override operator fun invoke(
        fit: Fit,
        part: Module,
    ): Double? = part.spoolupTime
}
