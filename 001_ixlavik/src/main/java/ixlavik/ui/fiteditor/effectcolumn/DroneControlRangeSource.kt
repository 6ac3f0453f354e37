/*
 * Composable source for the fit's drone control range, given only when the fit has at least one
 * drone entry, otherwise null.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

object DroneControlRangeSource {
    @Composable
    operator fun invoke(
        fit: Fit,
        unusedProperties: Set<AttributeProperty<*>>
    ): AttributeProperty<*>? {
        // The property set is not consulted.
        return if (fit.drones.all.isNotEmpty()) fit.drones.controlRange else null
    }
}
