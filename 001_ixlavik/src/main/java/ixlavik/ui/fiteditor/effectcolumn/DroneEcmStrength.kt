/*
 * Gives an effect column one ECM strength from the drone group's lookup keyed by sensor type;
 * first() picks the type declared first in the SensorType enum, and the result is null when the
 * group has no entry for it.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.SensorType
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Fit

object DroneEcmStrength {
    @Composable
    operator fun invoke(fit: Fit, droneGroup: DroneGroup): AttributeProperty<Double>? {
        // Shows the strength against the first sensor type
        return droneGroup.ecmStrength[SensorType.entries.first()]
    }
}
