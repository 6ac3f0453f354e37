/*
 * Returns the first drone mwdSpeed property found in the affected set, scanning drones in order;
 * null if no drone has a matching one.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal object DroneSpeedAffected {

    @Composable
    operator fun invoke(fit: Fit, affectedProperties: Set<AttributeProperty<*>>): AttributeProperty<*>? {
        for (drone in fit.drones.all) {
            val property = drone.mwdSpeed ?: continue
            if (property in affectedProperties) return property
        }
        return null
    }

}
