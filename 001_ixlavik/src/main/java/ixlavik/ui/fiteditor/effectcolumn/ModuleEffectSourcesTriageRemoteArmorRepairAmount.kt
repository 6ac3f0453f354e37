/*
 * Walks the fit's modules in order and returns the uncharged armor-repaired property of the first
 * remote armor repairer whose property is in affectedProperties. Returns null when no module
 * qualifies.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.typeid.isRemoteArmorRepairerInclAncillaryAndMutadaptive
import ixlavik.IxlavikContext
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal object ModuleEffectSourcesTriageRemoteArmorRepairAmount {
    @Composable
    operator fun invoke(
        fit: Fit,
        affectedProperties: Set<AttributeProperty<*>>,
    ): AttributeProperty<*>? {
        for (module in fit.modules.all) {
            val property =
                module
                    .takeIf {
                        IxlavikContext.eveData.isRemoteArmorRepairerInclAncillaryAndMutadaptive(
                            it.type,
                        )
                    }?.unchargedArmorHpRepaired
            // Modules rejected by takeIf give null and are skipped. When several repairers match,
            // the order of fit.modules.all decides which one wins.
            if (property != null && property in affectedProperties) return property
        }
        return null
    }
}
