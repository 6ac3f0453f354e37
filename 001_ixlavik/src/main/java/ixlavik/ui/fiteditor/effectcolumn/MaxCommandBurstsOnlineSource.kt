/*
 * Returns the online-group limit of the first command burst module, in fit.modules.all order,
 * whose limit is among the affected properties.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.typeid.isCommandBurst
import ixlavik.IxlavikContext
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal object MaxCommandBurstsOnlineSource {
    @Composable
    operator fun invoke(
        fit: Fit,
        affectedProperties: Set<AttributeProperty<*>>,
    ): AttributeProperty<*>? {
        for (module in fit.modules.all) {
            if (!IxlavikContext.eveData.isCommandBurst(module.type)) continue
            val prop = module.maxGroupOnline
            // Modules with no limit are skipped; null results only when no module matches.
            if (prop != null && prop in affectedProperties) return prop
        }
        return null
    }
}
