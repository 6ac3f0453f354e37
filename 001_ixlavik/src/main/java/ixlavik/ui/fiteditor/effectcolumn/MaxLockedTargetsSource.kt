/*
 * Always returns the ship's max locked targets property; there is no affected-properties filter.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal object MaxLockedTargetsSource {
    @Composable
    operator fun invoke(fit: Fit): AttributeProperty<*> = fit.ship.maxLockedTargets
}
