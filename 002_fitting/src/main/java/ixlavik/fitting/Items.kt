/*
 * Models each kind of item a fit holds as an EveItem over the shared Attributes and the item's
 * type. Game values are exposed as attribute properties, looked up either by attribute name or by
 * attribute object. A few items replace the base value of one attribute through baseValueOf: the
 * character uses attribute defaults, a skill feeds in its current level, and a module can override
 * its spool-up cycles. ModuleOrDrone treats durations as milliseconds and turns them into
 * per-second rates, volley damage and dps. Module and DroneGroup change which item supplies the
 * damage and which duration counts. Changeable fields are Compose snapshot state with internal
 * setters, so only this module writes them and readers observe each change.
 */
package ixlavik.fitting

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import eve.data.Attribute
import eve.data.Attributes
import eve.data.BoosterType
import eve.data.ChargeType
import eve.data.DroneType
import eve.data.EnvironmentType
import eve.data.EveItemType
import eve.data.ImplantType
import eve.data.MiningInfo
import eve.data.ModuleOrDroneType
import eve.data.ModuleSlotType
import eve.data.ModuleType
import eve.data.SensorType
import eve.data.ShipType
import eve.data.SkillType
import eve.data.TacticalModeType

@Stable
class Ship internal constructor(override val fit: Fit, attributes: Attributes, type: ShipType) :
    EveItem<ShipType>(attributes, type), FitItem {
    val signatureRadius get() = property(attributes.signatureRadius)
    val maxLockedTargets get() = prop("maxLockedTargets")
    val jumpDriveConsumptionAmount get() = prop("jumpDriveConsumptionAmount")
    /**
     * Both properties return the raw impedance attribute values under an effectiveness name; no
     * conversion is applied here.
     */
    val remoteRepairEffectiveness get() = prop("remoteRepairImpedance")
    val remoteAssistanceEffectiveness get() = prop("remoteAssistanceImpedance")

    /**
     * The list pairs the ship type with the fit's current subsystems by kind, so two such lists
     * compare equal only while both parts are unchanged.
     */
    val canFitModuleKeys: List<Any?> get() = listOf(type, fit.subsystemByKind)

    fun canFit(moduleType: ModuleType): Boolean = type.canFit(moduleType)
}

// The character of a fit: the item of the "char" domain. It has no type values, only attribute defaults.
@Stable
class Character internal constructor(override val fit: Fit, attributes: Attributes, type: ShipType) :
    EveItem<ShipType>(attributes, type), FitItem {
    override fun baseValueOf(attribute: Attribute<*>) = attribute.defaultValue

    val missileDamageMultiplier get() = prop("missileDamageMultiplier")
    val maxActiveDrones get() = prop("maxActiveDrones")
    val droneControlDistance get() = prop("droneControlRange")
}

@Stable
class Skill internal constructor(override val fit: Fit, attributes: Attributes, type: SkillType) :
    EveItem<SkillType>(attributes, type), FitItem {
    /**
     * This starts at 0 and is the base of skillLevel through baseValueOf, so level returns this
     * value after any modifiers.
     */
    internal var currentLevel = 0

    /**
     * Only skillLevel is replaced; every other attribute keeps the inherited base value.
     */
    override fun baseValueOf(attribute: Attribute<*>) =
        if (attribute.name == "skillLevel") currentLevel.toDouble() else super.baseValueOf(attribute)

    val level get() = prop("skillLevel")
}

/**
 * volleyDamage sums these four names, and Module.damageSource checks for them on a charge.
 */
private val damageAttributeNames = listOf("emDamage", "thermalDamage", "kineticDamage", "explosiveDamage")

/**
 * The whole sensor name is lowercased and then its first letter is capitalized, so an entry named
 * ABC gives "scanAbcStrengthBonus".
 */
private fun SensorType.ecmAttributeName() = "scan${name.lowercase().replaceFirstChar(Char::uppercase)}StrengthBonus"

@Stable
abstract class ModuleOrDrone<T : ModuleOrDroneType> internal constructor(attributes: Attributes, type: T) :
    EveItem<T>(attributes, type), FitItem {
    // Weapons cycle on their rate of fire
    open val activationDuration: AttributeProperty<Double> get() = propOrNull("speed") ?: property(attributes.duration)

    /**
     * Durations are in milliseconds, so an amount of 300 with a 6000 ms duration gives 300 * 1000
     * / 6000 = 50 per second. A missing amount, or a zero or negative duration, yields null
     * instead of dividing by zero.
     */
    internal fun perSecond(amount: AttributeProperty<Double>?): Double? {
        val duration = activationDuration.value
        return if (amount == null || duration <= 0) null else amount.value * 1000 / duration
    }

    val armorHpRepairedPerSecond: Double? get() = perSecond(propOrNull("armorDamageAmount"))
    val shieldHpBoostedPerSecond: Double? get() = perSecond(propOrNull("shieldBonus"))
    val structureHpRepairedPerSecond: Double? get() = perSecond(propOrNull("structureDamageAmount"))

    val falloffRange get() = propOrNull("falloff")
    val optimalRange get() = propOrNull("maxRange")
    val miningAmount get() = propOrNull("miningAmount")
    val speedFactorBonus get() = propOrNull("speedFactor")
    val shieldHpBoosted get() = propOrNull("shieldBonus")
    val energyNeutralized get() = propOrNull("energyNeutralizerAmount")

    /**
     * A sensor is included only when its bonus property exists and is positive, so a module
     * without any ECM strength gives an empty map.
     */
    val ecmStrength: Map<SensorType, AttributeProperty<Double>>
        get() = SensorType.entries.mapNotNull { sensor ->
            propOrNull(sensor.ecmAttributeName())?.takeIf { it.value > 0 }?.let { sensor to it }
        }.toMap()

    /**
     * These three open hooks let subclasses choose the item that holds the damage, the multiplier
     * applied to it and the cycle that dps divides by.
     */
    internal open val damageSource: EveItem<*> get() = this
    internal open val damageFactor: Double get() = propOrNull("damageMultiplier")?.value ?: 1.0
    /**
     * Here cycleTime still prefers "speed" even when a subclass reorders activationDuration, as
     * DroneGroup does.
     */
    internal open val cycleTime: AttributeProperty<Double> get() = propOrNull("speed") ?: activationDuration

    /**
     * Missing damage attributes count as 0. For example, 10 thermal plus 20 kinetic with a
     * damageFactor of 1.5 gives 45, while a zero or negative total gives null.
     */
    val volleyDamage: Double?
        get() {
            val damage = damageAttributeNames.sumOf { damageSource.propOrNull(it)?.value ?: 0.0 }
            return if (damage <= 0) null else damage * damageFactor
        }

    /**
     * A volley of 45 over a 3000 ms cycle gives 45 * 1000 / 3000 = 15. A missing volley, or a
     * cycle of zero or less, gives null.
     */
    val dps: Double?
        get() {
            val cycle = cycleTime.value
            return volleyDamage?.takeIf { cycle > 0 }?.let { it * 1000 / cycle }
        }
}

@Stable
class Module internal constructor(
    override val fit: Fit,
    attributes: Attributes,
    type: ModuleType,
    val slotType: ModuleSlotType,
    val slotIndex: Int,
) : ModuleOrDrone<ModuleType>(attributes, type) {
    enum class State { OFFLINE, ONLINE, ACTIVE, OVERLOADED }

    /**
     * Types that can be activated start out ACTIVE; all others start out ONLINE.
     */
    var state by mutableStateOf(if (type.isActivable()) State.ACTIVE else State.ONLINE)
        internal set

    var loadedCharge: Charge? by mutableStateOf(null)
        internal set

    /**
     * When set, this value replaces only the base of spoolupCycles; null falls back to the type's
     * own value.
     */
    internal var spoolupCyclesOverride: Double? = null

    override fun baseValueOf(attribute: Attribute<*>) =
        if (attribute == attributes.spoolupCycles) spoolupCyclesOverride ?: super.baseValueOf(attribute)
        else super.baseValueOf(attribute)

    /**
     * The module counts as able to load charges when its type has any one of chargeGroup1,
     * chargeGroup2 or chargeGroup3.
     */
    val canLoadCharges: Boolean get() = (1..3).any { type.hasAttribute(attributes["chargeGroup$it"]) }

    val cpuNeed get() = property(attributes.cpu)
    val powerNeed get() = property(attributes.power)
    val capacitorNeed get() = property(attributes.capacitorNeed)
    val unchargedArmorHpRepaired get() = propOrNull("armorDamageAmount")
    val structureHpRepaired get() = propOrNull("structureDamageAmount")
    val stabilizeCloakDuration get() = propOrNull("stabilizeCloakDuration")
    val scanResolutionBonus get() = propOrNull("scanResolutionBonus")
    val literalDuration get() = propOrNull("durationHighisGood")
    val virusStrength get() = propOrNull("virusStrength")
    val buffDuration get() = propOrNull("buffDuration")
    val maxGroupActive get() = propOrNull("maxGroupActive")
    val maxGroupOnline get() = propOrNull("maxGroupOnline")
    val superWeaponDamageDuration get() = propOrNull("doomsdayDamageDuration")
    val superWeaponDelayDuration get() = propOrNull("doomsdayWarningDuration")
    val targetingRangeBonus get() = propOrNull("targetingRangeBonus")
    val trackingSpeedBonus get() = prop("trackingSpeedBonus")
    val maxTractorVelocity get() = prop("maxTractorVelocity")
    val droneDamageBonus get() = propOrNull("droneDamageBonus")
    val energyTransferred get() = propOrNull("powerTransferAmount")
    val signatureRadiusBonus get() = propOrNull("signatureRadiusBonus")
    val decloakTargetingDelay get() = propOrNull("decloakTargetingDelay")

    val spoolupCycles: AttributeProperty<Double>? get() = propertyOrNull(attributes.spoolupCycles)
    /**
     * The result is in seconds: 10 cycles of a 4000 ms cycle give 10 * 4000 / 1000 = 40.
     */
    val spoolupTime: Double? get() = spoolupCycles?.let { it.value * cycleTime.value / 1000 }

    /**
     * damageFactor uses this bonus as (1 + bonus). It is 0 without a per-cycle bonus, and the
     * cycle count defaults to 0. For example, 0.07 per cycle over 10 cycles gives 0.7, which a
     * maximum of 0.5 caps to 0.5.
     */
    private val spoolupBonus: Double
        get() {
            val perCycle = propOrNull("damageMultiplierBonusPerCycle")?.value ?: return 0.0
            val cycles = spoolupCycles?.value ?: 0.0
            return (perCycle * cycles).coerceAtMost(propOrNull("damageMultiplierBonusMax")?.value ?: Double.MAX_VALUE)
        }

    /**
     * A loaded charge supplies the damage only if its type has at least one damage attribute. A
     * charge without any, or no charge at all, leaves the module as the source.
     */
    override val damageSource: EveItem<*>
        get() = loadedCharge?.takeIf { charge -> damageAttributeNames.any { charge.type.hasAttribute(attributes[it]) } } ?: this

    // Launchers have no damage multiplier of their own: the character's missile multiplier applies.
    override val damageFactor: Double
        get() = (propOrNull("damageMultiplier")?.value
            ?: if (damageSource is Charge) fit.character.missileDamageMultiplier.value else 1.0) * (1 + spoolupBonus)

    /**
     * The slot index is shown 1-based, so index 0 prints as slot 1.
     */
    override fun toString() = "$name ($slotType ${slotIndex + 1}, $state)"
}

/**
 * A charge keeps the module that holds it. Module.damageSource switches to the charge when the
 * charge carries damage attributes.
 */
@Stable
class Charge internal constructor(override val fit: Fit, attributes: Attributes, type: ChargeType, val module: Module) :
    EveItem<ChargeType>(attributes, type), FitItem {
    val missileExplosionRadius get() = propOrNull("aoeCloudSize")
    val missileExplosionVelocity get() = propOrNull("aoeVelocity")
    val missileVelocity get() = propOrNull("maxVelocity")
    val missileFlightTime get() = propOrNull("explosionDelay")
    val baseScanSensorStrength get() = propOrNull("baseSensorStrength")
    val baseMaxScanDeviation get() = propOrNull("baseMaxScanDeviation")
}

@Stable
class DroneGroup internal constructor(override val fit: Fit, attributes: Attributes, type: DroneType, size: Int) :
    ModuleOrDrone<DroneType>(attributes, type) {
    /**
     * totalDps and energyNeutralizedPerSecond multiply their per-drone values by this size.
     */
    var size by mutableStateOf(size)
        internal set

    var isActive by mutableStateOf(true)
        internal set

    /**
     * Both list providers return empty lists, so a drone group's defenses take nothing else into
     * account.
     */
    val defenses = ItemDefenses(this, attributes, { emptyList() }, { emptyList() })

    /**
     * This reverses the base order: "duration" wins whenever the type has it. The inherited
     * cycleTime still tries "speed" first for dps.
     */
    override val activationDuration: AttributeProperty<Double>
        get() = if (type.hasAttribute(attributes.duration)) property(attributes.duration) else propOrNull("speed") ?: property(attributes.duration)

    val totalDps: Double? get() = dps?.times(size)
    /**
     * The result is null when there is no miningAmount; the waste probability and the
     * wasted-volume multiplier default to 0.
     */
    val miningInfo: MiningInfo?
        get() = miningAmount?.let {
            MiningInfo(it.value, activationDuration.value, propOrNull("miningWasteProbability")?.value ?: 0.0,
                propOrNull("miningWastedVolumeMultiplier")?.value ?: 0.0)
        }
    val energyNeutralizedPerSecond: Double? get() = perSecond(energyNeutralized)?.times(size)
    val damageMultiplier get() = propOrNull("damageMultiplier")
    val trackingSpeed get() = propOrNull("trackingSpeed")
    val mwdSpeed get() = propOrNull("maxVelocity")
    val armorHpRepaired get() = propOrNull("armorDamageAmount")
    val falloffBonus get() = propOrNull("falloffBonus")
    val optimalRangeBonus get() = propOrNull("maxRangeBonus")

    override fun toString() = "$size x $name"
}

@Stable
class Implant internal constructor(override val fit: Fit, attributes: Attributes, type: ImplantType) :
    EveItem<ImplantType>(attributes, type), FitItemWithEnabledState {
    /**
     * Each implant or booster owns its own EnabledState, and enabled reads from it.
     */
    override val enabledState = EnabledState()
    val enabled get() = enabledState.enabled
}

@Stable
class Booster internal constructor(override val fit: Fit, attributes: Attributes, type: BoosterType) :
    EveItem<BoosterType>(attributes, type), FitItemWithEnabledState {
    override val enabledState = EnabledState()
    val enabled get() = enabledState.enabled
    val duration get() = prop("boosterDuration")
    val sideEffectChance get() = prop("boosterEffectChance1")
}

@Stable
class TacticalMode internal constructor(override val fit: Fit, attributes: Attributes, type: TacticalModeType) :
    EveItem<TacticalModeType>(attributes, type), FitItem

@Stable
class Environment internal constructor(override val fit: Fit, attributes: Attributes, type: EnvironmentType) :
    EveItem<EnvironmentType>(attributes, type), FitItem

@Stable
class CargoItem internal constructor(override val fit: Fit, attributes: Attributes, type: EveItemType, amount: Int) :
    EveItem<EveItemType>(attributes, type), FitItem {
    /**
     * The amount is snapshot state, so a change to it reaches any readers without replacing the
     * item.
     */
    var amount by mutableStateOf(amount)
        internal set
}
