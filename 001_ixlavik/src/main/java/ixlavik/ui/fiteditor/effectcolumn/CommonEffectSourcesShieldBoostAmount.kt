package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.typeid.isShieldBoosterInclAncillary
import ixlavik.IxlavikContext
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/**
 * Shield-boost amount property of the first shield booster (ancillary ones included) whose property
 * is among the affected ones.
 */
internal object CommonEffectSourcesShieldBoostAmount {
    /**
     * Module order decides the winner; null when no shield booster's boosted amount is affected.
     */
    @Composable
    operator fun invoke(fit: Fit, affectedProperties: Set<AttributeProperty<*>>): AttributeProperty<*>? =
        fit.modules.all.firstNotNullOfOrNull { module ->
            val moduleType = module.type
            // Only shield boosters, including ancillary ones, provide a boosted amount
            val shieldHpBoosted = if (IxlavikContext.eveData.isShieldBoosterInclAncillary(moduleType))
                module.shieldHpBoosted
            else
                null
            // Non-booster modules yield null here, so the search moves on to the next module.
            shieldHpBoosted
                ?.takeIf { it in affectedProperties }
        }
}
