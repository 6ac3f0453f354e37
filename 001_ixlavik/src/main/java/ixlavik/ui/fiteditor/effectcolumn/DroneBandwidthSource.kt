/*
 * Composable callable object returning the total drone bandwidth property of the fit; there is no
 * null case.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

object DroneBandwidthSource {
    @Composable
    operator fun invoke(
        fit: Fit,
    ): AttributeProperty<*> {
        return fit.drones.bandwidth.totalProperty
    }
}
