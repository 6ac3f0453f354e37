package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.IxlavikContext
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/**
 * The decloakTargetingDelay of the first module whose property is in affectedProperties.
 */
internal object TargetingDelayAfterDecloakingProperty {
    /**
     * Modules are checked in fit.modules.all order and the first match is returned, so later
     * matching modules never show.
     */
    @Composable operator fun invoke(fit: Fit, affectedProperties: Set<AttributeProperty<*>>) : AttributeProperty<*>? {
        // Find the targeting delay caused by any module on the fit
        for (module in fit.modules.all) with (IxlavikContext.eveData) {
            with(module) {
                val targetingDelay = decloakTargetingDelay
                // A module counts only when its own delay property is one of affectedProperties.
                val affectedProperty = targetingDelay?.takeIf { affectedProperties.contains(it) }
                if (affectedProperty != null)
                    return affectedProperty
            }
        }
        // No module matched, or the fit has no modules.
        return null
    }
}
