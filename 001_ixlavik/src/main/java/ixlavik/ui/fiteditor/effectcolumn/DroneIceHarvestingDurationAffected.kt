package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/**
 * Returns the first drone activation duration (e.g. ice harvesting cycle time) found on the fit
 * that is in the affected properties set, or null if none.
 */
internal object DroneIceHarvestingDurationAffected {

    @Composable
    operator fun invoke(fit: Fit, affectedProperties: Set<AttributeProperty<*>>): AttributeProperty<*>? {
        for (drone in fit.drones.all) {
            // Any drone's activation duration counts, not only harvesters'. Drones with none are
            // skipped, and no drones yields null.
            val property = drone.activationDuration ?: continue
            if (property in affectedProperties) return property
        }
        return null
    }

}
