/*
 * Passes the fit handle unchanged to EnergyNeutralizationGraphPane and adds nothing else.
 */
package ixlavik.ui.graphs

import androidx.compose.runtime.Composable

import ixlavik.FitHandle

internal object GraphsWindowEnergyNeutralizationPane {
	@Composable
	operator fun invoke(fitHandle: FitHandle) = EnergyNeutralizationGraphPane(fitHandle)
}
