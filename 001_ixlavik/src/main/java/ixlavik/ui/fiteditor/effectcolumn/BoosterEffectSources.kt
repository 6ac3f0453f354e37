/*
 * Supplies ready-made effect sources for boosters. One scans the fit's modules for a stabilized
 * cloak duration that is among the properties the booster affects. The other two read the
 * booster's own duration and side effect chance and format them for display.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.fractionAsPercentage
import eve.data.millisAsTime

import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Booster
import ixlavik.fitting.Fit

internal object BoosterEffectSources {

    /**
     * The stabilized cloak duration property of the first fitted module whose property is among the affected ones.
     */
    val STABILIZED_CLOAK_DURATION = AffectedPropertySource("stabilized cloak duration", "No cloaking devices fitted") {
            fit,
            affectedProperties ->
        fit.modules.all.firstNotNullOfOrNull { module ->
            module.stabilizeCloakDuration?.takeIf { it in affectedProperties }
        }
    }

    /**
     * Both sources here pass single-argument formatters, so the secondary constructor drops the
     * isCellDisplay flag for them.
     */
    val DURATION = BoosterPropertyEffectSource({ booster -> booster.duration }, "duration") { ms: Double -> ms.millisAsTime() }

    val SIDE_EFFECT_CHANCE = BoosterPropertyEffectSource({
        it.sideEffectChance
    }, "side effect chance") { chance: Double -> chance.fractionAsPercentage(0) }
}
