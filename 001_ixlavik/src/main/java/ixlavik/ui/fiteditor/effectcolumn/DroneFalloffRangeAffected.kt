/*
 * Returns the first drone falloff range, in drone order, that appears in the affected set; null
 * for an empty drone list or no match.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal object DroneFalloffRangeAffected {

    @Composable
    operator fun invoke(fit: Fit, affectedProperties: Set<AttributeProperty<*>>): AttributeProperty<*>? {
        for (drone in fit.drones.all) {
            val property = drone.falloffRange ?: continue
            if (property in affectedProperties) return property
        }
        return null
    }

}
