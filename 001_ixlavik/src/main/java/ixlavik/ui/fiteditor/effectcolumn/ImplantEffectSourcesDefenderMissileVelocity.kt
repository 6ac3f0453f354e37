package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal object ImplantEffectSourcesDefenderMissileVelocity {
    // The missile velocity of the first loaded charge whose property is affected
    @Composable
    operator fun invoke(
        fit: Fit,
        affectedProperties: Set<AttributeProperty<*>>,
    ): AttributeProperty<*>? {
        // Modules with no charge loaded, or whose charge has no missile velocity, are skipped.
        // Returns null when no loaded charge matches.
        return fit.modules.all.firstNotNullOfOrNull { module ->
            module.loadedCharge?.missileVelocity?.takeIf { it in affectedProperties }
        }
    }
}
