/*
 * Composable callable object that returns the fit's capacitor capacity property, with no lookup
 * and no null case.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

object CapacitorCapacitySource {
    @Composable
    operator fun invoke(
        fit: Fit,
    ): AttributeProperty<*> {
        return fit.capacitor.capacity
    }
}
