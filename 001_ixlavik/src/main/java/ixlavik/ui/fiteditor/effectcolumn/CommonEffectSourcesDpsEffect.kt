/*
 * Works out the total damage-per-second change an effect source causes by combining its change to
 * a module's activation duration with its change to a damage multiplier property. The duration
 * property comes from CommonEffectSources and the multiplier property from the caller's
 * damageMultiplier lambda. A missing property or duration effect gives the Missing text, and a
 * magnitude that cumulativeMagnitude cannot resolve gives null.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.AttributeModifier
import ixlavik.fitting.AppliedEffect
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

internal class CommonEffectSourcesDpsEffect(
    description: String,
    private val missingText: String,
    private val damageMultiplier: @Composable (Fit, Set<AttributeProperty<*>>) -> AttributeProperty<*>?,
) : GenericDisplayedEffectSource(description) {
    @Composable
    override fun valueOrMissingText(
        fit: Fit,
        appliedEffects: Map<AttributeProperty<*>, Collection<AppliedEffect>>,
        isCellDisplay: Boolean
    ): ValueOrMissing? {
        // This one Missing result is returned by each early exit that finds no duration property,
        // no multiplier property or no duration effects.
        val missingResult = Missing(missingText)
        val durationProperty = with(CommonEffectSources) {
            fit.anyAffectedModuleProperty(appliedEffects.keys, Module::activationDuration)
        } ?: return missingResult
        val damageMultiplierProperty = damageMultiplier(fit, appliedEffects.keys)
            ?: return missingResult
        val durationEffects = appliedEffects[durationProperty]
            ?: return missingResult
        // With no duration effects there is no rate-of-fire change to combine, so the source
        // counts as missing.
        if (durationEffects.isEmpty()) return missingResult

        val durationMagnitude = cumulativeMagnitude(
            appliedEffects = durationEffects,
            firstMagnitudeIsRelative = false
        )?.let { cycleTimeChangeFactor ->
            if (durationEffects.operation() == AttributeModifier.Operation.ADD_PERCENT)
                // ADD_PERCENT magnitudes are percentages, so -10 becomes a factor of 0.9; any
                // other operation is already used as a factor.
                1 + cycleTimeChangeFactor / 100
            else
                cycleTimeChangeFactor
        } ?: return null

        // A shorter cycle means a proportionally higher rate of fire
        val rofMagnitude = 1 / durationMagnitude

        val damageMultiplierEffects = appliedEffects[damageMultiplierProperty] ?: emptyList()
        // With no damage-multiplier effects the multiplier stays unchanged at 1.0, so only the
        // rate-of-fire change counts.
        val damageMultiplierMagnitude = (if (damageMultiplierEffects.isEmpty()) 1.0 else {
            cumulativeMagnitude(
                appliedEffects = damageMultiplierEffects,
                firstMagnitudeIsRelative = false
            ) ?: return null
        }).let { damageMagnitudeChangeFactor ->
            if (damageMultiplierEffects.operation() == AttributeModifier.Operation.ADD_PERCENT)
                1 + damageMagnitudeChangeFactor / 100
            else
                damageMagnitudeChangeFactor
        }

        // For example, a duration factor of 0.9 gives a rate of about 1.111, and with a damage
        // factor of 1.1 the result is 1.111 * 1.1 - 1, about 0.222, a 22% increase.
        val dpsMagnitudeIncrease = rofMagnitude * damageMultiplierMagnitude - 1

        return Value(dpsMagnitudeIncrease.fractionText(isCellDisplay))
    }
}
