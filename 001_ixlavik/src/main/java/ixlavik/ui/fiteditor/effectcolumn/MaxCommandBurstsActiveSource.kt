package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.typeid.isCommandBurst
import ixlavik.IxlavikContext
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/**
 * Finds the max active command bursts to display.
 * Shows the first affected max group active of a command burst module, else null.
 */
internal object MaxCommandBurstsActiveSource : @Composable (Fit, Set<AttributeProperty<*>>) -> AttributeProperty<*>? {

    /**
     * Modules are checked in fit.modules.all order; only command bursts are considered, and the
     * first affected max group active wins.
     */
    @Composable
    override fun invoke(fit: Fit, affectedProperties: Set<AttributeProperty<*>>): AttributeProperty<*>? =
        fit.modules.all.firstNotNullOfOrNull { module ->
            val maxActive = if (isCommandBurst(IxlavikContext.eveData, module.type)) module.maxGroupActive else null
            // Non-burst modules and bursts whose limit is unaffected give null here, so the search
            // continues to the next module.
            maxActive?.takeIf { it in affectedProperties }
        }
}
