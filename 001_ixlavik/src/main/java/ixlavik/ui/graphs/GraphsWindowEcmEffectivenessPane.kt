/*
 * Passes the fit handle unchanged to EcmEffectivenessGraphPane and adds nothing else.
 */
package ixlavik.ui.graphs

import androidx.compose.runtime.Composable

import ixlavik.FitHandle

internal object GraphsWindowEcmEffectivenessPane {
	@Composable
	operator fun invoke(fitHandle: FitHandle) = EcmEffectivenessGraphPane(fitHandle)
}
