/*
 * Reads a single property from the fit's targeting sensors.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/** The fit's sensor strength. */
internal object CommonEffectSourcesSensorStrength {
    /**
     * Returned unconditionally, so callers always receive a non-null property.
     */
    @Composable
    operator fun invoke(fit: Fit): AttributeProperty<*> = fit.targeting.sensors.strength
}
