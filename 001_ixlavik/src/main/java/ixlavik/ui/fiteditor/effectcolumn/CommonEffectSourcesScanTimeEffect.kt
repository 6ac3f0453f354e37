package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/**
 * Literal duration property of the first fitted module whose property is among the affected ones.
 */
internal object CommonEffectSourcesScanTimeEffect {
    /**
     * Modules without a literal duration are skipped; only the first match counts, else null.
     */
    @Composable
    operator fun invoke(fit: Fit, affectedProperties: Set<AttributeProperty<*>>): AttributeProperty<*>? =
        fit.modules.all.firstNotNullOfOrNull { module ->
            module
                .literalDuration
                ?.takeIf { it in affectedProperties }
        }
}
