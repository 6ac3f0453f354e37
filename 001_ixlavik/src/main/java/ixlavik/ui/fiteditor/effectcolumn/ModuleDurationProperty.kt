/*
 * Gives the module's activation-duration property as its duration, without reading the fit
 * argument.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

internal object ModuleDurationProperty {
    @Composable
    operator fun invoke(fit: Fit, module: Module): AttributeProperty<Double> {
        return module.activationDuration
    }
}
