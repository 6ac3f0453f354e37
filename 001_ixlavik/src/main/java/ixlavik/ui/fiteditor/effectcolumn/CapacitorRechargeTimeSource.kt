/*
 * Composable callable object that returns the fit's capacitor recharge time property directly; the
 * result is never null.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

object CapacitorRechargeTimeSource {
    @Composable
    operator fun invoke(
        fit: Fit,
    ): AttributeProperty<*> {
        return fit.capacitor.rechargeTime
    }
}
