/*
 * Returns the first drone optimal range found in the affected set while walking the fit's drones
 * in order, or null if none matches.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal object DroneOptimalRangeAffected {

    @Composable
    operator fun invoke(fit: Fit, affectedProperties: Set<AttributeProperty<*>>): AttributeProperty<*>? {
        for (drone in fit.drones.all) {
            val property = drone.optimalRange ?: continue
            if (property in affectedProperties) return property
        }
        return null
    }

}
