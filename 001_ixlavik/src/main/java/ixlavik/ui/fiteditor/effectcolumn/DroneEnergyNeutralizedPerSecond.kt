/*
 * Gives an effect column the drone group's energy neutralized per second as a plain number, or
 * null.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Fit

object DroneEnergyNeutralizedPerSecond {
    @Composable
    operator fun invoke(fit: Fit, droneGroup: DroneGroup): Double? {
        return droneGroup.energyNeutralizedPerSecond
    }
}
