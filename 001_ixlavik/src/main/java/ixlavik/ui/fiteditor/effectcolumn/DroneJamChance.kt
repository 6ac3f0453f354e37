/*
 * Computes one drone group's jam chance by passing it, alone in a list, to jamChance with the fit.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Fit
import ixlavik.fitting.jamChance

object DroneJamChance {
    @Composable
    operator fun invoke(fit: Fit, droneGroup: DroneGroup): Double {
        return jamChance(fit, drones = listOf(droneGroup))
    }
}
