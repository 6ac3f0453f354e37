package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal object ImplantEffectSourcesAutoTargetingMissilesExplosionRadius {
    // The explosion radius of the first loaded charge whose property is affected
    @Composable
    operator fun invoke(
        fit: Fit,
        affectedProperties: Set<AttributeProperty<*>>,
    ): AttributeProperty<*>? {
        // Modules with no charge loaded, or whose charge has no explosion radius, are skipped.
        // Returns null when nothing matches or the fit has no modules.
        return fit.modules.all.firstNotNullOfOrNull { module ->
            module.loadedCharge?.missileExplosionRadius?.takeIf { it in affectedProperties }
        }
    }
}
