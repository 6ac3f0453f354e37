/*
 * Defines the game attribute model: typed attribute descriptors, a registry that looks them up by
 * id or name and exposes named ones as properties, per-item values with defaults, and the effects
 * and modifiers that change attributes. The registry resolves each delegated property from its own
 * name map while it is being constructed, so a required attribute missing from the data stops
 * construction at once. AttributeValues keeps a reference to the registry to turn stored ids back
 * into descriptors and defaults.
 */
package eve.data

import eve.data.utils.ValueByEnum
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * The type parameter only tags the value kind for callers; no field uses it.
 */
class Attribute<T>(
    val id: Int,
    val name: String,
    val displayName: String,
    val unit: String,
    val isStackingPenalized: Boolean,
    val defaultValue: Double,
    val highIsGood: Boolean,
    val propertyRange: ClosedFloatingPointRange<Double>?,
) {
    override fun toString() = name
}

class Attributes internal constructor(val all: Collection<Attribute<*>>) {
    /**
     * These maps must be initialized before the delegated properties below, which read byName
     * during construction; with duplicate ids or names, the later entry wins.
     */
    private val byId = all.associateBy { it.id }
    private val byName = all.associateBy { it.name }

    operator fun get(id: Int): Attribute<*> = byId[id] ?: throw NoSuchElementException("No attribute with id $id")

    operator fun get(name: String): Attribute<*> = byName[name] ?: throw NoSuchElementException("No attribute named $name")

    fun byNameOrNull(name: String): Attribute<*>? = byName[name]

    // A member declared `by this` is the attribute of the same name; a missing one fails the load.
    @Suppress("UNCHECKED_CAST")
    private operator fun provideDelegate(thisRef: Attributes, property: KProperty<*>): ReadOnlyProperty<Attributes, Attribute<Double>> {
        // Looked up once, when the property is initialized; the unchecked cast tags it as a Double
        // attribute, and a missing name throws NoSuchElementException here.
        val attribute = get(property.name) as Attribute<Double>
        return ReadOnlyProperty { _, _ -> attribute }
    }

    @Suppress("UNCHECKED_CAST")
    private fun resonances(layer: String) = ValueByEnum<DamageType, Attribute<Double>>(
        DamageType.entries.map { get("$layer${it.name.lowercase().replaceFirstChar(Char::uppercase)}DamageResonance") as Attribute<Double> }.toTypedArray()
    )

    val armorHp by this
    val shieldHp by this
    val structureHp by this
    val armorResonance = resonances("armor")
    val shieldResonance = resonances("shield")
    val structureResonance = resonances("structure")

    val cpu by this
    val power by this
    val cpuOutput by this
    val powerOutput by this
    val capacitorNeed by this
    val capacitorCapacity by this
    val duration by this
    val metaLevel by this
    val rigSize by this
    val chargeSize by this
    val fitsToShipType by this
    val implantness by this
    val boosterness by this
    val droneBandwidthUsed by this
    val volume by this
    val signatureRadius by this
    val targetingRange by this
    val droneCapacity by this
    val droneBandwidth by this
    val spoolupCycles by this

    val shieldBoostMultiplier by this
    val armorDamageAmountBonus by this
    val capacitorCapacityBonus by this
    val signatureRadiusBonus by this
    val trackingSpeedBonus by this
    val rangeSkillBonus by this
    val falloffBonus by this
    val aoeCloudSizeBonus by this
    val velocityBonus by this
    val damageMultiplierBonus by this

    val powerEngineeringOutputBonus by this
    val cpuOutputBonus2 by this
    val maxLockedTargetsBonus by this
    val armorHpBonusAdd by this
    val structureHpBonusAdd by this
    val subsystemBonusMassAddition by this
    val subsystemEnergyNeutFittingReduction by this
    val subsystemMedMissileFittingReduction by this
    val subsystemMedEnergyTurretFittingReduction by this
    val subsystemMedHybridTurretFittingReduction by this
    val subsystemMedProjectibeTurretFittingReduction by this
    val subsystemMedRemoteShieldBoosterFittingReduction by this
    val subsystemMedRemoteArmorRepairerFittingReduction by this
    val subsystemCommandBurstFittingReduction by this
    val cloakingCpuNeedBonus by this
    val covertOpsAndReconOpsCloakModuleDelay by this
    val cargoCapacityAdd by this
    val remoteArmorRepairerOptimalBonus by this
    val remoteArmorRepairerFalloffBonus by this
    val remoteShieldBoosterFalloffBonus by this
    val roleBonusCommandBurstAoERange by this
    val agilityBonusAdd by this
    val shipBonusRole1 by this
    val shipBonusRole2 by this

    /**
     * Created after byName is filled, since its lists are built from that map at construction.
     */
    val subsystems = Subsystems()

    // Each list is subsystemBonus<Race><Kind>, then ...2, ...3 while the data has them.
    inner class Subsystems {
        @Suppress("UNCHECKED_CAST")
        private fun bonuses(raceAndKind: String): List<Attribute<Double>> =
            generateSequence(1) { it + 1 }
                .map { byName["subsystemBonus$raceAndKind${if (it == 1) "" else it}"] as Attribute<Double>? }
                .takeWhile { it != null }
                .filterNotNull()
                .toList()

        val bonusAmarrCore = bonuses("AmarrCore")
        val bonusCaldariCore = bonuses("CaldariCore")
        val bonusMinmatarCore = bonuses("MinmatarCore")
        val bonusGallenteCore = bonuses("GallenteCore")
        val bonusAmarrDefensive = bonuses("AmarrDefensive")
        val bonusCaldariDefensive = bonuses("CaldariDefensive")
        val bonusMinmatarDefensive = bonuses("MinmatarDefensive")
        val bonusGallenteDefensive = bonuses("GallenteDefensive")
        val bonusAmarrOffensive = bonuses("AmarrOffensive")
        val bonusCaldariOffensive = bonuses("CaldariOffensive")
        val bonusMinmatarOffensive = bonuses("MinmatarOffensive")
        val bonusGallenteOffensive = bonuses("GallenteOffensive")
        val bonusAmarrPropulsion = bonuses("AmarrPropulsion")
        val bonusCaldariPropulsion = bonuses("CaldariPropulsion")
        val bonusMinmatarPropulsion = bonuses("MinmatarPropulsion")
        val bonusGallentePropulsion = bonuses("GallentePropulsion")
    }
}

/**
 * Holds only the values an item has explicitly, keyed by attribute id; reads fall back to the
 * attribute's default.
 */
class AttributeValues internal constructor(internal val attributes: Attributes, private val valueById: Map<Int, Double>) {
    /**
     * Built on first use; throws if a stored id has no attribute in the registry.
     */
    val all: Map<Attribute<*>, Double> by lazy { valueById.mapKeys { attributes[it.key] } }

    /**
     * True only for explicit values, not for defaults.
     */
    fun has(attribute: Attribute<*>) = attribute.id in valueById

    fun getDoubleValue(attribute: Attribute<*>): Double = valueById[attribute.id] ?: attribute.defaultValue

    /**
     * Throws NoSuchElementException when the id is unknown and the item has no value for it.
     */
    fun getDoubleValue(attributeId: Int): Double = valueById[attributeId] ?: attributes[attributeId].defaultValue

    /**
     * Null for an unknown name or when the item has no explicit value; the default is not used.
     */
    internal fun getOrNull(name: String): Double? = attributes.byNameOrNull(name)?.let { valueById[it.id] }

    /**
     * Returns a new instance; values given here replace existing ones with the same attribute id.
     */
    internal fun with(values: Map<Attribute<*>, Double>) =
        AttributeValues(attributes, valueById + values.mapKeys { it.key.id })
}

class AttributeModifier(
    val domain: Domain,
    val modifiedAttribute: Attribute<*>,
    val operation: Operation,
    val modifyingAttribute: Attribute<*>,
    val groupId: Int?,
    val skillTypeId: Int?,
) {
    enum class Domain { SELF, SHIP, CHAR, OTHER, LOCATION, OWNER, TARGET }

    // Whether the item's value moves the modified attribute in its good direction; null when it doesn't move it
    fun movesInGoodDirection(item: EveItemType): Boolean? {
        val value = item.attributeValues.getDoubleValue(modifyingAttribute)
        // Turns the value into the multiplier it stands for: ADD_PERCENT with -10 gives 0.9.
        // Operations without a case, such as SET, count as 1.0 and so yield null.
        val factor = when (operation) {
            Operation.PRE_MULTIPLY, Operation.POST_MULTIPLY -> value
            Operation.ADD -> 1 + value
            Operation.SUBTRACT -> 1 - value
            Operation.ADD_PERCENT -> 1 + value / 100
            Operation.MULTIPLY_PERCENT -> value / 100
            Operation.POST_DIVIDE -> 1 / value
            else -> 1.0
        }
        // A factor below 1 on a high-is-good attribute is bad: 0.9 with highIsGood true gives
        // false. POST_DIVIDE by 0 gives infinity, which counts as above 1.
        return if (factor == 1.0) null else (factor > 1.0) == modifiedAttribute.highIsGood
    }

    enum class Operation {
        PRE_MULTIPLY, POST_MULTIPLY, ADD, SUBTRACT, ADD_PERCENT, MULTIPLY_PERCENT, POST_DIVIDE, SET,
        SET_MAX_ABS, COERCE_AT_LEAST, COERCE_AT_MOST, UNHANDLED
    }
}

class Effect(
    val id: Int,
    val name: String,
    val category: Category,
    val perLevelOfSkillId: Int?,
    val modifiers: List<AttributeModifier>,
) {
    enum class Category { PASSIVE, ONLINE, ACTIVE, OVERLOAD, PROJECTED }

    override fun toString() = name
}
