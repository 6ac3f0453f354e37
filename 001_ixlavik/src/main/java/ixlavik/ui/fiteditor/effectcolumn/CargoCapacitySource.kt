/*
 * Composable callable object returning the total-capacity property of the fit's cargohold, never
 * null and needing no search.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

object CargoCapacitySource {
    @Composable
    operator fun invoke(
        fit: Fit,
    ): AttributeProperty<*> {
        return fit.cargohold.capacity.totalProperty
    }
}
