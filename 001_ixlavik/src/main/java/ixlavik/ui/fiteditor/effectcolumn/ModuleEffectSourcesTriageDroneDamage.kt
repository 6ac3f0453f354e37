/*
 * Returns the module's drone damage bonus only if its own fit, rather than the passed fit, holds a
 * damaging drone, otherwise null.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

internal object ModuleEffectSourcesTriageDroneDamage {
    @Composable
    operator fun invoke(
        unused: Fit,
        module: Module,
    ): AttributeProperty<Double>? {
        val drones = module.fit.drones.all
        // An empty drone list gives false, so null is returned.
        val hasDamageDrones = drones.any { it.damageMultiplier != null }
        return if (hasDamageDrones) module.droneDamageBonus else null
    }
}
