package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/**
 * Finds drone tracking speed to display.
 * Shows the first affected drone tracking speed, else null.
 */
internal object DroneTrackingSpeedSource : @Composable (Fit, Set<AttributeProperty<*>>) -> AttributeProperty<*>? {

    /**
     * Drones without a tracking speed are skipped, and fit.drones.all order decides which matching
     * drone wins; an empty drone list gives null.
     */
    @Composable
    override fun invoke(fit: Fit, affectedProperties: Set<AttributeProperty<*>>): AttributeProperty<*>? =
        fit.drones.all.firstNotNullOfOrNull { drone ->
            drone.trackingSpeed?.takeIf { it in affectedProperties }
        }
}
