/*
 * Gives an effect column the drone group's activation duration as a non-null AttributeProperty, so
 * every drone group yields a value.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Fit

object DroneDuration {
    @Composable
    operator fun invoke(fit: Fit, droneGroup: DroneGroup): AttributeProperty<Double> {
        return droneGroup.activationDuration
    }
}
