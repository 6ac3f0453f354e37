/*
 * Composable lookup that returns the speed limit attribute property held by the fit's propulsion,
 * for the effect column.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal object SpeedLimitProperty {
    @Composable operator fun invoke(fit: Fit) : AttributeProperty<*>? {
        with(fit.propulsion) {
            return speedLimit
        }
    }
}
