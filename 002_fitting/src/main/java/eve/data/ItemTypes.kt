/*
 * Models item types. TypeInfo carries the raw record of a type, and EveItemType exposes those
 * fields and attribute lookups to subclasses for ships, modules, drones, charges, implants,
 * boosters, subsystems, tactical modes and other kinds. ModuleType and DroneType share
 * ModuleOrDroneType, which builds a mutated copy by renaming the TypeInfo and overlaying attribute
 * values while remembering the unmutated base type. ShipType.canFit checks a module's allowed ship
 * groups and types and its rig size against the ship. Smaller classes describe market and meta
 * groups, slots, mutaplasmids, and pirate implant sets grouped from implant names.
 */
package eve.data

/**
 * Holds everything a type is built from. Being a data class lets mutation derive a new record
 * through copy.
 */
internal data class TypeInfo(
    val itemId: Int,
    val name: String,
    val groupId: Int,
    val marketGroup: MarketGroup?,
    val metaGroupId: Int,
    val variationParentTypeId: Int,
    val attributeValues: AttributeValues,
    val effects: List<Effect>,
    val requiredSkills: Map<Int, Int>,
)

/**
 * Copies each TypeInfo field into a public property at construction so callers can read them
 * directly. The internal info is kept for building mutated copies.
 */
abstract class EveItemType internal constructor(internal val info: TypeInfo) {
    val itemId = info.itemId
    val name = info.name
    val groupId = info.groupId
    val marketGroup = info.marketGroup
    val metaGroupId = info.metaGroupId
    val variationParentTypeId = info.variationParentTypeId
    val attributeValues = info.attributeValues
    val effects = info.effects
    val requiredSkills = info.requiredSkills

    val hasIcon get() = true
    val isIconRendering get() = this is ShipType || this is DroneType

    fun hasAttribute(attribute: Attribute<*>) = attributeValues.has(attribute)

    /**
     * Every attribute is read as a Double, and the cast only changes its static type to T.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> attributeValue(attribute: Attribute<T>): T = attributeValues.getDoubleValue(attribute) as T

    internal val attributes get() = attributeValues.attributes

    /**
     * The result is nullable, which lets subclasses read optional attributes such as rigSize,
     * metaLevel and the damage attributes.
     */
    internal fun valueOrNull(name: String) = attributeValues.getOrNull(name)

    override fun toString() = name
}

class ShipFitting(val rigSize: Int?)

class ShipType internal constructor(info: TypeInfo, val usesSubsystems: Boolean) : EveItemType(info) {
    /**
     * Read once at construction. A ship without rigSize gets null, which only equals a rig module
     * whose rigSize is also null.
     */
    val fitting = ShipFitting(valueOrNull("rigSize")?.toInt())

    /**
     * A module with no group or type restriction fits any ship. A restricted module fits when the
     * ship's group id or its own type id is listed. Rigs must also match the ship's rig size, so a
     * rig of size 2 is refused by a ship with rigSize 3.
     */
    fun canFit(moduleType: ModuleType): Boolean {
        val groups = moduleType.canFitShipGroups
        val types = moduleType.canFitShipTypes
        if ((groups.isNotEmpty() || types.isNotEmpty()) && groupId !in groups && itemId !in types)
            return false
        return moduleType.slotType != ModuleSlotType.RIG || moduleType.rigSize == fitting.rigSize
    }
}

class Mutation(val mutaplasmid: Mutaplasmid, val baseType: ModuleOrDroneType, val attributeValues: Map<Attribute<*>, Double>)

abstract class ModuleOrDroneType internal constructor(info: TypeInfo, val mutation: Mutation?) : EveItemType(info) {
    val metaLevel: Int? get() = valueOrNull("metaLevel")?.toInt()

    /**
     * Returns the renamed TypeInfo with the overlaid attributes, paired with a Mutation. baseType
     * comes from an existing mutation when there is one, so mutating an already mutated item still
     * points at the first unmutated type.
     */
    internal fun mutation(mutaplasmid: Mutaplasmid, name: String, attributeValues: Map<Attribute<*>, Double>) =
        info.copy(name = name, attributeValues = info.attributeValues.with(attributeValues)) to
            Mutation(mutaplasmid, mutation?.baseType ?: this, attributeValues)
}

class ModuleType internal constructor(
    info: TypeInfo,
    val slotType: ModuleSlotType,
    mutation: Mutation? = null,
) : ModuleOrDroneType(info, mutation) {
    /**
     * Only rigs read rigSize. For other slots it stays null, and canFit's size check never reaches
     * them.
     */
    val rigSize: Int? = if (slotType == ModuleSlotType.RIG) valueOrNull("rigSize")?.toInt() else null
    val powerNeed: Double get() = attributeValue(attributes.power)
    val cpuNeed: Double get() = attributeValue(attributes.cpu)
    val capacitorNeed: Double get() = attributeValue(attributes.capacitorNeed)
    val isProjected = effects.any { it.category == Effect.Category.PROJECTED }

    /**
     * Reads up to four numbered restriction attributes and skips missing ones. An empty list
     * therefore means no restriction of that kind.
     */
    internal val canFitShipGroups = (1..4).mapNotNull { valueOrNull("canFitShipGroup$it")?.toInt() }
    internal val canFitShipTypes = (1..4).mapNotNull { valueOrNull("canFitShipType$it")?.toInt() }

    /**
     * A module is activable when it has a duration attribute or any effect outside the passive and
     * online categories.
     */
    fun isActivable() = hasAttribute(attributes.duration) ||
        effects.any { it.category != Effect.Category.PASSIVE && it.category != Effect.Category.ONLINE }

    /**
     * Builds a new ModuleType with the same slot type and leaves this one unchanged.
     */
    @Suppress("UNUSED_PARAMETER")
    fun mutated(eveData: EveData, mutaplasmid: Mutaplasmid, name: String, attributeValues: Map<Attribute<*>, Double>) =
        mutation(mutaplasmid, name, attributeValues).let { (info, mutation) -> ModuleType(info, slotType, mutation) }
}

class DroneType internal constructor(info: TypeInfo, mutation: Mutation? = null) : ModuleOrDroneType(info, mutation) {
    val bandwidthUsed: Double get() = attributeValue(attributes.droneBandwidthUsed)
    val volume: Double get() = attributeValue(attributes.volume)
    /**
     * Reads the damage attribute named after each damage type in lower case, such as "emDamage",
     * skips missing and zero values, and keeps the largest. The result is null when none is
     * positive, and on a tie maxByOrNull keeps the earlier type in enum order.
     */
    val primaryDamageType: DamageType? = DamageType.entries
        .map { it to (valueOrNull(it.name.lowercase() + "Damage") ?: 0.0) }
        .filter { it.second > 0.0 }
        .maxByOrNull { it.second }?.first

    /**
     * Builds a new DroneType from the mutated record and leaves this one unchanged.
     */
    @Suppress("UNUSED_PARAMETER")
    fun mutated(eveData: EveData, mutaplasmid: Mutaplasmid, name: String, attributeValues: Map<Attribute<*>, Double>) =
        mutation(mutaplasmid, name, attributeValues).let { (info, mutation) -> DroneType(info, mutation) }
}

class ChargeType internal constructor(info: TypeInfo) : EveItemType(info)

class ImplantType internal constructor(info: TypeInfo) : EveItemType(info) {
    val slot = attributeValue(attributes.implantness).toInt()
}

class BoosterType internal constructor(info: TypeInfo) : EveItemType(info) {
    val slot = attributeValue(attributes.boosterness).toInt()
}

class SubsystemType internal constructor(info: TypeInfo, val kind: Kind) : EveItemType(info) {
    val shipId = attributeValue(attributes.fitsToShipType).toInt()

    enum class Kind(val displayName: String) { CORE("Core"), DEFENSIVE("Defensive"), OFFENSIVE("Offensive"), PROPULSION("Propulsion") }
}

class TacticalModeType internal constructor(info: TypeInfo, val kind: Kind) : EveItemType(info) {
    enum class Kind { DEFENSE, PROPULSION, SHARPSHOOTER }
}

class EnvironmentType internal constructor(info: TypeInfo) : EveItemType(info)

class SkillType internal constructor(info: TypeInfo) : EveItemType(info)

class MiscItemType internal constructor(info: TypeInfo) : EveItemType(info)

class MarketGroup(val id: Int, val name: String, val parentId: Int? = null) {
    val hasIcon get() = true

    override fun toString() = name
}

class MetaGroup(val id: Int, val name: String)

class MetaGroups(val all: List<MetaGroup>) {
    /**
     * first throws NoSuchElementException when no group has that name. Because of this, tech1 and
     * tech2 require both "Tech I" and "Tech II" to be in all when MetaGroups is constructed.
     */
    fun byName(name: String) = all.first { it.name == name }

    val tech1 = byName("Tech I")
    val tech2 = byName("Tech II")
}

enum class ModuleSlotType { HIGH, MEDIUM, LOW, RIG }

data class ModuleSlot(val slotType: ModuleSlotType, val index: Int)

fun slotAtIndex(slotType: ModuleSlotType, index: Int) = ModuleSlot(slotType, index)

enum class DamageType { EM, THERMAL, KINETIC, EXPLOSIVE }

enum class SensorType { RADAR, LADAR, GRAVIMETRIC, MAGNETOMETRIC }

data class MiningInfo(val amountPerCycle: Double, val durationMillis: Double, val residueChance: Double, val residueMultiplier: Double)

class Mutaplasmid(
    val id: Int,
    val name: String,
    val type: Type,
    val targetTypeIds: Set<Int>,
    val attributeMutations: Map<Int, AttributeMutation>,
) {
    enum class Type {
        Decayed, Gravid, Unstable, Radical, GlorifiedDecayed, GlorifiedGravid, GlorifiedUnstable, GlorifiedRadical,
        ExigentNavigation, ExigentFirepower, ExigentDurability, ExigentProjection, ExigentPrecision,
        GlorifiedExigentNavigation, GlorifiedExigentFirepower, GlorifiedExigentDurability, GlorifiedExigentProjection,
        GlorifiedExigentPrecision
    }

    class AttributeMutation(val minMultiplier: Double, val maxMultiplier: Double) {
        /**
         * Multipliers can yield the bounds in either order, and a negative base value flips them,
         * so the range is built from min and max. Base 10 with multipliers 0.8 and 1.2 gives
         * 8.0..12.0, and base -10 gives -12.0..-8.0.
         */
        fun attributeValueRange(baseValue: Double): ClosedFloatingPointRange<Double> {
            val a = baseValue * minMultiplier
            val b = baseValue * maxMultiplier
            return minOf(a, b)..maxOf(a, b)
        }
    }

    override fun toString() = name
}

class PirateImplantSet(val name: String, val grade: Grade, val implantTypes: List<ImplantType>) {
    enum class Grade { LOW, MID, HIGH }
}

class ImplantTypes internal constructor(private val list: List<ImplantType>) : Collection<ImplantType> by list {
    /**
     * Grouped once at construction. Looking up an id with no implants gives an empty collection.
     */
    private val byVariationParent = list.groupBy { it.variationParentTypeId }

    fun byVariationParentTypeId(id: Int): Collection<ImplantType> = byVariationParent[id].orEmpty()

    // "Low-grade Crystal Alpha" and its siblings make the set "Low-grade Crystal".
    val pirateSets: Collection<PirateImplantSet> = list
        .mapNotNull { type -> PIRATE_IMPLANT_NAME.matchEntire(type.name)?.let { it.groupValues[1] to type } }
        .groupBy({ it.first }, { it.second })
        .map { (name, types) ->
            PirateImplantSet(name, PirateImplantSet.Grade.valueOf(name.substringBefore('-').uppercase()), types)
        }
}

/**
 * Group 1 keeps the grade and set name without the slot word, and pirateSets uses it as the set
 * name. The text before its hyphen is uppercased into a Grade, so "Mid" becomes MID.
 */
internal val PIRATE_IMPLANT_NAME = Regex("((?:Low|Mid|High)-grade .+) (Alpha|Beta|Gamma|Delta|Epsilon|Omega)")
