/*
 * Provides the module's volleyDamage as a plain Double row value, or null when the module reports
 * no volley damage.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

object ModuleEffectSourcesTotalVolleyDamageProperty : EffectSourcesRowProperty<Module, Double> {
    @Composable
    override operator fun invoke(
        fit: Fit,
        part: Module,
    ): Double? = part.volleyDamage
}
