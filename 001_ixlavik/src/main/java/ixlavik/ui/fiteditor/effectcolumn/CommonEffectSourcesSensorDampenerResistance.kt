/*
 * Reads a single property from the fit's electronic-warfare group.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/** The fit's sensor-dampener resistance. */
internal object CommonEffectSourcesSensorDampenerResistance {
    /**
     * No affected-set filter applies, so the result is non-null.
     */
    @Composable
    operator fun invoke(fit: Fit): AttributeProperty<*> = fit.electronicWarfare.sensorDampenerResistance
}
