/*
 * Composable lookup that scans every module of the fit in order, without filtering by module type,
 * and returns the first virus strength property found in the affected set, or null if none is.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

object DataAnalyserVirusStrengthSource {
    @Composable
    operator fun invoke(
        fit: Fit,
        affectedProperties: Set<AttributeProperty<*>>
    ): AttributeProperty<*>? {
        // The first module whose virus strength is affected
        var virusStrengthAttr: AttributeProperty<*>? = null
        for (module in fit.modules.all) {
            val property: AttributeProperty<*>? = module.virusStrength
            // A null virus strength is never in the set, so that module is skipped.
            if (property in affectedProperties) {
                virusStrengthAttr = property
                break
            }
        }
        return virusStrengthAttr
    }
}
