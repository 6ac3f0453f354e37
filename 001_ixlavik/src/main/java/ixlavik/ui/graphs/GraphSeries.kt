package ixlavik.ui.graphs

import eve.data.Effect
import eve.data.SensorType
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Fit
import ixlavik.fitting.Module
import ixlavik.fitting.ModuleOrDrone
import ixlavik.fitting.stackingPenaltyFactor
import kotlin.math.max
import kotlin.math.pow

// The strength of an effect at a distance: full within optimal, then 0.5^(((distance - optimal) / falloff)^2)
fun rangeFactor(distance: Double, optimal: Double, falloff: Double): Double {
    // Full strength up to and including optimal; past it, one falloff gives half strength, two
    // give 0.5^4 = 0.0625, and 2.5 (the reach used below) about 0.013.
    val beyondOptimal = distance - optimal
    return when {
        // Checked before falloff, so a module with no falloff still applies in full at optimal.
        beyondOptimal <= 0 -> 1.0
        // With no falloff the effect stops right past optimal, and the division by zero is never
        // reached.
        falloff <= 0 -> 0.0
        else -> 0.5.pow((beyondOptimal / falloff).pow(2))
    }
}

/**
 * The active remote modules and drones of a fit that apply one kind of effect. Drones fly to their target, so they
 * apply in full anywhere within the drone control range.
 */
class RangedEffects(
    private val fit: Fit,
    private val modules: List<Module>,
    private val drones: List<DroneGroup>,
) {
    /**
     * Read on each use through the getter, so it follows the character's current drone control
     * distance.
     */
    private val droneControlRange get() = fit.character.droneControlDistance.value

    // The value of each module, and of each drone of every group, scaled by its strength at the distance
    fun valuesAt(distance: Double, value: ModuleOrDrone<*>.() -> Double?): List<Double> =
        modules.mapNotNull { module ->
            module.value()?.times(rangeFactor(distance, module.optimalRange?.value ?: 0.0, module.falloffRange?.value ?: 0.0))
        } + drones.flatMap { drone ->
            val droneValue = drone.value()?.times(if (distance <= droneControlRange) 1.0 else 0.0)
            // A group of n drones gives n equal values, so the web stacking penalty and the jam
            // chance count each drone separately.
            if (droneValue == null) emptyList() else List(drone.size) { droneValue }
        }

    // The distance beyond which little or nothing of the effect is left
    val reach: Double
        get() = max(
            modules.maxOfOrNull { (it.optimalRange?.value ?: 0.0) + 2.5 * (it.falloffRange?.value ?: 0.0) } ?: 0.0,
            if (drones.isEmpty()) 0.0 else droneControlRange,
        )

    companion object {
        // Modules must be of a projected type and drones must have a projected effect; with
        // includeDrones false no drones are used.
        fun of(fit: Fit, includeDrones: Boolean, applies: ModuleOrDrone<*>.() -> Boolean) = RangedEffects(
            fit,
            modules = fit.modules.active.filter { it.type.isProjected && it.applies() },
            drones = if (!includeDrones) emptyList() else fit.drones.active.filter { drone ->
                drone.type.effects.any { it.category == Effect.Category.PROJECTED } && drone.applies()
            },
        )
    }
}

private fun ModuleOrDrone<*>.perSecond(amount: Double?): Double? {
    val duration = activationDuration.value
    // The duration is in milliseconds: 600 GJ every 12000 ms gives 600 * 1000 / 12000 = 50 GJ/s. A
    // zero or negative duration gives null, so such an item drops out.
    return if (amount == null || duration <= 0) null else amount * 1000 / duration
}

/**
 * Recognised only by the name prefix of one of its effects.
 */
private fun ModuleOrDrone<*>.isNosferatu() = type.effects.any { it.name.startsWith("energyNosferatu") }

// GJ/s drained from the target; a Nosferatu drains what it transfers
private fun ModuleOrDrone<*>.energyNeutralizedPerSecond(includeNosferatus: Boolean): Double? = perSecond(
    energyNeutralized?.value ?: (this as? Module)?.takeIf { includeNosferatus && it.isNosferatu() }?.energyTransferred?.value
)

fun energyNeutralizationSeries(fit: Fit, includeDrones: Boolean, includeNosferatus: Boolean): RangeSeries {
    val effects = RangedEffects.of(fit, includeDrones) { energyNeutralizedPerSecond(includeNosferatus) != null }
    return RangeSeries(effects.reach) { distance ->
        effects.valuesAt(distance) { energyNeutralizedPerSecond(includeNosferatus) }.sum()
    }
}

/**
 * Null only when none of the three repair amounts is present; otherwise the sum of those that are.
 */
private fun ModuleOrDrone<*>.hpRepairedPerSecond(): Double? =
    listOfNotNull(shieldHpBoostedPerSecond, armorHpRepairedPerSecond, structureHpRepairedPerSecond)
        .takeIf { it.isNotEmpty() }?.sum()

fun remoteRepairsSeries(fit: Fit, includeRepairBots: Boolean): RangeSeries {
    val effects = RangedEffects.of(fit, includeRepairBots) { hpRepairedPerSecond() != null }
    return RangeSeries(effects.reach) { distance -> effects.valuesAt(distance) { hpRepairedPerSecond() }.sum() }
}

// The factor the target's speed is multiplied by; webs are stacking penalized, the strongest first
fun webificationSeries(fit: Fit, includeWebDrones: Boolean): RangeSeries {
    // speedFactorBonus is a percentage; only negative values slow the target, so -60 becomes -0.6
    // and positive values are left out.
    val reduction: ModuleOrDrone<*>.() -> Double? = { speedFactorBonus?.value?.takeIf { it < 0 }?.div(100) }
    val effects = RangedEffects.of(fit, includeWebDrones) { reduction() != null }
    // Sorting ascending puts the most negative (strongest) web at index 0, the least penalized;
    // one -0.6 web alone leaves a factor of 0.4.
    return RangeSeries(effects.reach) { distance ->
        effects.valuesAt(distance, reduction).sorted().foldIndexed(1.0) { index, factor, value ->
            factor * (1 + value * stackingPenaltyFactor(index))
        }
    }
}

/**
 * Against a virtual target of the given sensor type and strength: the chance that at least one jammer jams it
 * (combined as the engine's jamChance does), or the total ECM strength.
 */
fun ecmSeries(fit: Fit, includeDrones: Boolean, sensorType: SensorType, sensorStrength: Double, chanceToJam: Boolean): RangeSeries {
    val strength: ModuleOrDrone<*>.() -> Double? = { ecmStrength[sensorType]?.value }
    val effects = RangedEffects.of(fit, includeDrones) { strength() != null }
    return RangeSeries(effects.reach) { distance ->
        val strengths = effects.valuesAt(distance, strength)
        if (!chanceToJam)
            strengths.sum()
        else 1 - strengths.fold(1.0) { chanceOfNoJam, jammerStrength ->
            val chance = when {
                // A jammer with no strength never jams, even a target with no sensor strength.
                jammerStrength <= 0 -> 0.0
                // A target with no sensor strength is always jammed, and the division by zero is
                // avoided.
                sensorStrength <= 0 -> 1.0
                else -> (jammerStrength / sensorStrength).coerceIn(0.0, 1.0)
            }
            // Strengths 3 and 6 against 12 give chances 0.25 and 0.5; no jam is 0.75 * 0.5 =
            // 0.375, so the chance is 0.625.
            chanceOfNoJam * (1 - chance)
        }
    }
}

// A fit's value as a function of the distance to the target, meaningful up to reach
class RangeSeries(val reach: Double, val valueAt: (distance: Double) -> Double)
