/*
 * Returns the ship's own remote assistance effectiveness property directly from the fit, with no
 * filtering.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit

object RemoteAssistanceEffectivenessOnSelfEffect {
	@Composable
	operator fun invoke(fit: Fit) = fit.ship.remoteAssistanceEffectiveness
}
