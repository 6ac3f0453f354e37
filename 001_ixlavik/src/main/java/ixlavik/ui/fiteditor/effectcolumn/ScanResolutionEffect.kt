/*
 * Returns the fit's targeting scan resolution property directly, with no check against any
 * affected set.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit

object ScanResolutionEffect {
	@Composable
	operator fun invoke(fit: Fit) = fit.targeting.scanResolution
}
