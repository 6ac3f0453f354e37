/*
 * Gives an effect column the drone group's energy neutralized as an AttributeProperty, or null for
 * groups lacking that value.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Fit

object DroneEnergyNeutralized {
    @Composable
    operator fun invoke(fit: Fit, droneGroup: DroneGroup): AttributeProperty<Double>? {
        return droneGroup.energyNeutralized
    }
}
