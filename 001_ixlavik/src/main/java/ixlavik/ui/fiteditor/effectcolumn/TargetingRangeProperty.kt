/*
 * Composable lookup that returns the targeting range attribute property of a fit, read from its
 * targeting section.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal object TargetingRangeProperty {
    @Composable operator fun invoke(fit: Fit) : AttributeProperty<*>? {
        with(fit.targeting) {
            return targetingRange
        }
    }
}
