/*
 * Returns the structure-repaired property of the first remote structure repairer in the fit whose
 * property is in affectedProperties, checking modules in fit.modules.all order. Returns null if
 * none does.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.typeid.isRemoteStructureRepairer
import ixlavik.IxlavikContext
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal object ModuleEffectSourcesTriageRemoteStructureRepairAmount {
    @Composable
    operator fun invoke(
        fit: Fit,
        affectedProperties: Set<AttributeProperty<*>>,
    ): AttributeProperty<*>? {
        for (module in fit.modules.all) {
            val property =
                module
                    .takeIf {
                        IxlavikContext.eveData.isRemoteStructureRepairer(
                            it.type,
                        )
                    }?.structureHpRepaired
            // Both conditions must hold: the module is a structure repairer, and its property is
            // among those affected.
            if (property != null && property in affectedProperties) return property
        }
        return null
    }
}
