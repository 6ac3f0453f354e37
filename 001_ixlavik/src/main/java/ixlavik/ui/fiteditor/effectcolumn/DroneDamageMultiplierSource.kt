/*
 * Composable lookup that walks the fit's drone groups in order and returns the damage multiplier
 * property of the first one found in the affected set, or null if none is.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

object DroneDamageMultiplierSource {
    @Composable
    operator fun invoke(
        fit: Fit,
        affectedProperties: Set<AttributeProperty<*>>
    ): AttributeProperty<*>? {
        var damageMultiplierAttr: AttributeProperty<*>? = null
        for (group in fit.drones.all) {
            val property: AttributeProperty<*>? = group.damageMultiplier
            if (property in affectedProperties) {
                damageMultiplierAttr = property
                // Breaking here keeps the earliest match when several groups are affected.
                break
            }
        }
        return damageMultiplierAttr
    }
}
