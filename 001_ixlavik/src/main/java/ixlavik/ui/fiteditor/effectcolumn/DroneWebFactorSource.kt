package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/**
 * Finds drone web factor to display.
 * Shows the first affected drone web factor, else null.
 */
internal object DroneWebFactorSource : @Composable (Fit, Set<AttributeProperty<*>>) -> AttributeProperty<*>? {

    /**
     * Drones lacking a speed factor bonus are skipped; the first one in fit.drones.all order whose
     * bonus is affected wins, otherwise null.
     */
    @Composable
    override fun invoke(fit: Fit, affectedProperties: Set<AttributeProperty<*>>): AttributeProperty<*>? =
        fit.drones.all.firstNotNullOfOrNull { drone ->
            drone.speedFactorBonus?.takeIf { it in affectedProperties }
        }
}
