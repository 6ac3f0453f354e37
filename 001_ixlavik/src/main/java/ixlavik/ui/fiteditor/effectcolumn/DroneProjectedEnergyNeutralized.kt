/*
 * Scales a drone group's neutralized energy by the fit's energy neutralization resistance,
 * returning null when the group has no neutralization value.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Fit

object DroneProjectedEnergyNeutralized {
    @Composable
    operator fun invoke(fit: Fit, droneGroup: DroneGroup): Double? {
        val energyNeutralized = droneGroup.energyNeutralized
        if (energyNeutralized != null) {
            val neutralizationResistance = fit.electronicWarfare.energyNeutralizationResistance.value
            // The resistance multiplies directly, so 100 neutralized with resistance 0.6 gives 60.
            return energyNeutralized.value * neutralizationResistance
        }
        return null
    }
}
