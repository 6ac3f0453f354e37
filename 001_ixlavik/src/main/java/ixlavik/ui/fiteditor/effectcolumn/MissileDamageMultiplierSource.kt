/*
 * Delegates entirely to CommonEffectSources.missileDamageMultiplierIfMissileLaunchersFitted, so
 * that call decides the result and whether it is null; the second parameter is never read.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal object MissileDamageMultiplierSource {
    @Composable
    operator fun invoke(
        fit: Fit,
        unused: Set<AttributeProperty<*>>,
    ): AttributeProperty<*>? =
        CommonEffectSources.missileDamageMultiplierIfMissileLaunchersFitted(fit)
}
