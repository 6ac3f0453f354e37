/*
 * Returns the drone group's whole MiningInfo, the same object DroneMiningInfo returns; the residue
 * figure is read from it.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.MiningInfo
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Fit

object DroneMiningResidue {
    @Composable
    operator fun invoke(fit: Fit, droneGroup: DroneGroup): MiningInfo? {
        return droneGroup.miningInfo
    }
}
