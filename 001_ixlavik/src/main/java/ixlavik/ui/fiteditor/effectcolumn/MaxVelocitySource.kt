/*
 * Always returns the fit's base max velocity from propulsion; there is no affected-properties
 * filter.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal object MaxVelocitySource {
    @Composable
    operator fun invoke(fit: Fit): AttributeProperty<*> = fit.propulsion.baseMaxVelocity
}
