package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.SensorType
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/**
 * Finds an ECM module's effectiveness to display.
 * For each module, takes its ECM strength for the first sensor type that has one, and shows the first such strength
 * that is affected, else null.
 */
internal object EcmEffectivenessSource : @Composable (Fit, Set<AttributeProperty<*>>) -> AttributeProperty<*>? {

    /**
     * A module contributes at most one strength: the first sensor type in SensorType.entries order
     * with a non-null strength, even if a later type's strength is affected.
     */
    @Composable
    override fun invoke(fit: Fit, affectedProperties: Set<AttributeProperty<*>>): AttributeProperty<*>? =
        fit.modules.all.firstNotNullOfOrNull { module ->
            val sensorEffectiveness = SensorType.entries.firstNotNullOfOrNull { module.ecmStrength[it] }
            // If that first strength is unaffected, this module yields null and the search moves
            // to the next module.
            sensorEffectiveness?.takeIf { it in affectedProperties }
        }
}
