/*
 * Looks through the fit's modules for remote shield boosters and returns the first one's
 * shield-boosted property that is contained in affectedProperties. Returns null otherwise.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.typeid.isRemoteShieldBoosterInclAncillary
import ixlavik.IxlavikContext
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal object ModuleEffectSourcesTriageRemoteShieldBoostAmount {
    @Composable
    operator fun invoke(
        fit: Fit,
        affectedProperties: Set<AttributeProperty<*>>,
    ): AttributeProperty<*>? {
        for (module in fit.modules.all) {
            val property =
                module
                    .takeIf {
                        IxlavikContext.eveData.isRemoteShieldBoosterInclAncillary(
                            it.type,
                        )
                    }?.shieldHpBoosted
            // Non-boosters become null through takeIf. With an empty module list the loop never
            // runs, so null is returned.
            if (property != null && property in affectedProperties) return property
        }
        return null
    }
}
