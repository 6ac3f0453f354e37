/*
 * Passes the fit handle unchanged to RemoteRepairsGraphPane and adds nothing else.
 */
package ixlavik.ui.graphs

import androidx.compose.runtime.Composable

import ixlavik.FitHandle

internal object GraphsWindowRemoteRepairsPane {
	@Composable
	operator fun invoke(fitHandle: FitHandle) = RemoteRepairsGraphPane(fitHandle)
}
