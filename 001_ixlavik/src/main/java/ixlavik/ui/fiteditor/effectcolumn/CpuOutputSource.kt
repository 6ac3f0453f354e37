/*
 * Composable callable object returning the total CPU output property from the fit's fitting
 * resources; never null.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

object CpuOutputSource {
    @Composable
    operator fun invoke(
        fit: Fit,
    ): AttributeProperty<*> {
        return fit.fitting.cpu.totalProperty
    }
}
