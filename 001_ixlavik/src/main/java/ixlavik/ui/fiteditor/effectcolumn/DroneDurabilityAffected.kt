/*
 * Walks the fit's drones in order and returns the first shield HP property found in the affected
 * set, else null.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal object DroneDurabilityAffected {

    @Composable
    operator fun invoke(fit: Fit, affectedProperties: Set<AttributeProperty<*>>): AttributeProperty<*>? {
        for (drone in fit.drones.all) {
            // A drone without shield HP is skipped.
            val property = drone.defenses.shield.hp ?: continue
            if (property in affectedProperties) return property
        }
        return null
    }

}
