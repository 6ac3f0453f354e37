/*
 * Returns the first drone mining amount, in drone order, that appears in the affected set; drones
 * without one are skipped, and null means no match.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal object DroneMiningYieldAffected {

    @Composable
    operator fun invoke(fit: Fit, affectedProperties: Set<AttributeProperty<*>>): AttributeProperty<*>? {
        for (drone in fit.drones.all) {
            val property = drone.miningAmount ?: continue
            if (property in affectedProperties) return property
        }
        return null
    }

}
