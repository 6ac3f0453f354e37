/*
 * Returns the fit's total power output property directly, with no check against any affected set.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit

object PowerOutputEffect {
	@Composable
	operator fun invoke(fit: Fit) = fit.fitting.power.totalProperty
}
