package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal object ImplantEffectSourcesPropmodSpeedFactorBonus {
    // The speed factor bonus of the first module whose property is affected
    @Composable
    operator fun invoke(
        fit: Fit,
        affectedProperties: Set<AttributeProperty<*>>,
    ): AttributeProperty<*>? {
        // Module order decides which match is returned. Returns null when no module's speed factor
        // bonus is among the affected properties.
        return fit.modules.all.firstNotNullOfOrNull { module ->
            module.speedFactorBonus?.takeIf { it in affectedProperties }
        }
    }
}
