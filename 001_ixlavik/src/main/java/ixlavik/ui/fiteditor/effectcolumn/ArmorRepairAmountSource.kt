/*
 * Composable lookup that walks the fit's modules in order and returns the uncharged armor repair
 * property of the first armor repairer, ancillary ones included, found in the affected set, or
 * null when none is.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.typeid.isArmorRepairerInclAncillary
import ixlavik.IxlavikContext
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

object ArmorRepairAmountSource {
    @Composable
    operator fun invoke(
        fit: Fit,
        affectedProperties: Set<AttributeProperty<*>>
    ): AttributeProperty<*>? {
        // Armor Repairer
        var armorRepairerAttr: AttributeProperty<*>? = null
        for (module in fit.modules.all) {
            // Other modules yield null, which the set of non-null properties cannot hold, so they
            // never match.
            val property: AttributeProperty<*>? = if (IxlavikContext.eveData.isArmorRepairerInclAncillary(module.type)) {
                module.unchargedArmorHpRepaired
            } else null
            if (property in affectedProperties) {
                armorRepairerAttr = property
                break
            }
        }
        return armorRepairerAttr
    }
}
