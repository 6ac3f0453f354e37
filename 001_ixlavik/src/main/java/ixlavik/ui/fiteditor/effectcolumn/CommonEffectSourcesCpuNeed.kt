/*
 * A composable lambda that asks CommonEffectSources.anyAffectedModuleProperty for a module
 * CPU-need property among the affected properties, giving it or null.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

internal val CommonEffectSourcesCpuNeed: @Composable (Fit, Set<AttributeProperty<*>>) -> AttributeProperty<*>? =
    { fit, affectedProperties ->
        with(CommonEffectSources) {
            fit.anyAffectedModuleProperty(affectedProperties, Module::cpuNeed)
        }
    }
