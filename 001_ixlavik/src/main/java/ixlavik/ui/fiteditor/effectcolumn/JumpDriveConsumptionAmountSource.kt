package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/**
 * Finds the ship's jump drive consumption amount to display.
 * Only finds jump drive consumption amount, does not react to affected properties.
 */
internal object JumpDriveConsumptionAmountSource :
    @Composable (Fit, Set<AttributeProperty<*>>) -> AttributeProperty<*> {

    /**
     * The set is accepted only to match the two-argument source shape; it is never read, so the
     * result is always this property.
     */
    @Composable
    override fun invoke(fit: Fit, unusedProperties: Set<AttributeProperty<*>>): AttributeProperty<*> =
        fit.ship.jumpDriveConsumptionAmount
}
