/*
 * An invokable object that keeps a module-type filter and, when called with a fit and the affected
 * properties, asks CommonEffectSources for the capacitor-need property of a module whose type
 * passes that filter, or gives null.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.EveData
import eve.data.ModuleType
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

internal class CommonEffectSourcesFilteredCapacitorNeed(
    private val filter: EveData.(ModuleType) -> Boolean,
) {
    @Composable
    operator fun invoke(
        fit: Fit,
        affectedProperties: Set<AttributeProperty<*>>,
    ): AttributeProperty<*>? = with(CommonEffectSources) {
        fit.anyAffectedModuleProperty(affectedProperties, filter, Module::capacitorNeed)
    }
}
