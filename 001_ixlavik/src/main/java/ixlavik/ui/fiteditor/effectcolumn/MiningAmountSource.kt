package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/**
 * The mining amount of the first fitted module whose mining amount is among the affected properties.
 */
internal object MiningAmountSource {
    @Composable
    operator fun invoke(
        fit: Fit,
        affectedProperties: Set<AttributeProperty<*>>,
    ): AttributeProperty<*>? {
        for (module in fit.modules.all) {
            // Modules without a mining amount are skipped, so when several match, fitting order
            // decides which one wins.
            val prop = module.miningAmount ?: continue
            if (prop in affectedProperties) return prop
        }
        return null
    }
}
