/*
 * Gives an effect column the drone group's MiningInfo, or null when the group has none.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.MiningInfo
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Fit

object DroneMiningInfo {
    @Composable
    operator fun invoke(fit: Fit, droneGroup: DroneGroup): MiningInfo? {
        return droneGroup.miningInfo
    }
}
