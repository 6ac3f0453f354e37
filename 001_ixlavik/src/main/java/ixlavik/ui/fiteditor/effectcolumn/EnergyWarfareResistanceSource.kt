package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/**
 * Finds energy warfare resistance to display.
 * Always shows energy warfare resistance.
 */
internal object EnergyWarfareResistanceSource : @Composable (Fit) -> AttributeProperty<*> {

    /**
     * Ignores affected properties entirely; it always returns the fit's energy neutralization
     * resistance and never null.
     */
    @Composable
    override fun invoke(fit: Fit): AttributeProperty<*> = fit.electronicWarfare.energyNeutralizationResistance
}
