package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/**
 * Finds ECM Resistance to display.
 * Always shows ECM Resistance.
 */
internal object EcmResistanceSource : @Composable (Fit) -> AttributeProperty<*> {

    /**
     * Takes no affected set, so this value is shown regardless of what changed and is never null.
     */
    @Composable
    override fun invoke(fit: Fit): AttributeProperty<*> = fit.electronicWarfare.ecmResistance
}
