/*
 * Exposes the module's spoolupCycles as the whole attribute property, not its unwrapped number,
 * for this effect-sources row; it is null when the module has none.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

object ModuleEffectSourcesSpoolupCyclesProperty :
    EffectSourcesRowProperty<Module, AttributeProperty<Double>> {
    @Composable
    override operator fun invoke(
        fit: Fit,
        part: Module,
    ): AttributeProperty<Double>? = part.spoolupCycles
}
