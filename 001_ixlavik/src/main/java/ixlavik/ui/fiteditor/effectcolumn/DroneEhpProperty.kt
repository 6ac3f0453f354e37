package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Fit

/**
 * Computed property: the effective HP of the drone group.
 *
 * The value comes from droneGroup.defenses; the fit is not used.
 */
internal object DroneEhpProperty {
    /**
     * Being composable, this can only be called from within another composable function.
     */
    @Composable
    operator fun invoke(fit: Fit, droneGroup: DroneGroup): Double { return droneGroup.defenses.ehp }
}
