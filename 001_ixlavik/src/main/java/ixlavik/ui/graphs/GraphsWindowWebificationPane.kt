/*
 * Passes the fit handle unchanged to WebificationGraphPane and adds nothing else.
 */
package ixlavik.ui.graphs

import androidx.compose.runtime.Composable

import ixlavik.FitHandle

internal object GraphsWindowWebificationPane {
	@Composable
	operator fun invoke(fitHandle: FitHandle) = WebificationGraphPane(fitHandle)
}
