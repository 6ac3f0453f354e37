package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/**
 * Scan-resolution bonus property of the first fitted module whose property is among the affected
 * ones.
 */
internal object CommonEffectSourcesScanResolutionDampening {
    /**
     * Module order decides which bonus is returned; null when no module's scan-resolution bonus is
     * in the affected set.
     */
    @Composable
    operator fun invoke(fit: Fit, affectedProperties: Set<AttributeProperty<*>>): AttributeProperty<*>? =
        fit.modules.all.firstNotNullOfOrNull { module ->
            module
                .scanResolutionBonus
                ?.takeIf { it in affectedProperties }
        }
}
