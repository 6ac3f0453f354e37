/*
 * Composable lookup that returns the shield hit-point attribute property of a fit, taken from its
 * defenses.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal object ShieldHpProperty {
    @Composable operator fun invoke(fit: Fit) : AttributeProperty<*>? {
        with(fit.defenses.shield) {
            return hp
        }
    }
}
