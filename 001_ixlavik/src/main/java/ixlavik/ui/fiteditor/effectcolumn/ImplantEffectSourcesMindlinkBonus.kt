package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.EveData
import eve.data.ModuleType
import ixlavik.IxlavikContext
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal class ImplantEffectSourcesMindlinkBonus(
    private val moduleFilter: (EveData, ModuleType) -> Boolean
) {
    // The buff duration of the first module accepted by the filter whose property is affected
    @Composable
    operator fun invoke(
        fit: Fit,
        affectedProperties: Set<AttributeProperty<*>>,
    ): AttributeProperty<*>? {
        return fit.modules.all.firstNotNullOfOrNull { module ->
            module.buffDuration.takeIf {
                // The filter runs first, so a rejected module is skipped even if its buff duration
                // is affected. Returns null when no module passes both tests.
                moduleFilter(IxlavikContext.eveData, module.type)
            }?.takeIf { it in affectedProperties }
        }
    }
}
