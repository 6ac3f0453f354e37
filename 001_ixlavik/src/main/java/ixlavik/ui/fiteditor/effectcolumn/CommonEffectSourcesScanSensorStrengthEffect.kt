package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/**
 * Base scan sensor strength of the first loaded charge whose property is among the affected ones.
 * Modules without a loaded charge are skipped.
 */
internal object CommonEffectSourcesScanSensorStrengthEffect {
    /**
     * Only the first match in module order is returned; null when no loaded charge's base strength
     * is affected.
     */
    @Composable
    operator fun invoke(fit: Fit, affectedProperties: Set<AttributeProperty<*>>): AttributeProperty<*>? =
        fit.modules.all
            .firstNotNullOfOrNull { module ->
                module.loadedCharge?.baseScanSensorStrength?.takeIf { it in affectedProperties }
            }
}
