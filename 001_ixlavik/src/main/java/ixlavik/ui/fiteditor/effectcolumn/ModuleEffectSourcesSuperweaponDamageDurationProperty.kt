/*
 * Returns the module's superWeaponDamageDuration as the whole attribute property rather than its
 * unwrapped value, so the row gets the property object, or null if it is absent.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

object ModuleEffectSourcesSuperweaponDamageDurationProperty :
    EffectSourcesRowProperty<Module, AttributeProperty<Double>> {
    @Composable
    override operator fun invoke(
        fit: Fit,
        part: Module,
    ): AttributeProperty<Double>? = part.superWeaponDamageDuration
}
