/*
 * Returns the module's maximum tractor velocity property for display, ignoring the fit passed in.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

internal object ModuleEffectSourcesTractorVelocityProperty {
    @Composable
    operator fun invoke(
        unused: Fit,
        module: Module,
    ): AttributeProperty<Double> = module.maxTractorVelocity
}
