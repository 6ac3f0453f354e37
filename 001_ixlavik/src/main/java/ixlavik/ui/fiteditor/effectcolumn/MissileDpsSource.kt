/*
 * Always returns the character's missile damage multiplier and never null; the second parameter is
 * never read.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal object MissileDpsSource {
    @Composable
    operator fun invoke(
        fit: Fit,
        unused: Set<AttributeProperty<*>>,
    ): AttributeProperty<*> = fit.character.missileDamageMultiplier
}
