/*
 * Returns the explosion velocity of the first loaded charge, in fit.modules.all order, whose
 * velocity is among the affected properties.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal object MissileExplosionVelocitySource {
    @Composable
    operator fun invoke(
        fit: Fit,
        affectedProperties: Set<AttributeProperty<*>>,
    ): AttributeProperty<*>? {
        for (module in fit.modules.all) {
            val charge = module.loadedCharge ?: continue
            // An empty slot or a charge without a velocity skips to the next module; null results
            // when none match.
            val prop = charge.missileExplosionVelocity ?: continue
            if (prop in affectedProperties) return prop
        }
        return null
    }
}
