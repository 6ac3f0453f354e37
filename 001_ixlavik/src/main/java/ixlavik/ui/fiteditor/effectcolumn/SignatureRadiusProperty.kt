/*
 * Composable lookup that returns the signature radius attribute property of the fit's ship, for
 * the effect column.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal object SignatureRadiusProperty {
    @Composable
    operator fun invoke(fit: Fit): AttributeProperty<*>? {
        with(fit.ship) {
            return signatureRadius
        }
    }
}
