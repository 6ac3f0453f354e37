/*
 * A composable lookup that asks CommonEffectSources.anyAffectedModuleProperty for the
 * activation-duration property of a fit module whose type passes the filter among the affected
 * properties, or gives null.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.EveData
import eve.data.ModuleType
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

@Composable
internal fun CommonEffectSourcesFilteredModuleDuration(
    fit: Fit,
    affectedProperties: Set<AttributeProperty<*>>,
    filter: EveData.(ModuleType) -> Boolean,
): AttributeProperty<*>? = with(CommonEffectSources) {
    fit.anyAffectedModuleProperty(affectedProperties, filter, Module::activationDuration)
}
