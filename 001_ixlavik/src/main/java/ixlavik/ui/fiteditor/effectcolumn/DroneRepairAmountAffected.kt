/*
 * Finds the first drone repair property, in drone order, that is affected, or null.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal object DroneRepairAmountAffected {

    @Composable
    operator fun invoke(fit: Fit, affectedProperties: Set<AttributeProperty<*>>): AttributeProperty<*>? {
        for (drone in fit.drones.all) {
            // If a drone has shield boost, its armor repair is never checked.
            val property = drone.shieldHpBoosted ?: drone.armorHpRepaired ?: continue
            if (property in affectedProperties) return property
        }
        return null
    }

}
