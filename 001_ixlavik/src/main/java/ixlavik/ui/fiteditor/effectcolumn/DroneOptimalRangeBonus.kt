/*
 * Gives an effect column the drone group's optimal range bonus as an AttributeProperty, or null
 * when the group carries none.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Fit

object DroneOptimalRangeBonus {
    @Composable
    operator fun invoke(fit: Fit, droneGroup: DroneGroup): AttributeProperty<Double>? {
        return droneGroup.optimalRangeBonus
    }
}
