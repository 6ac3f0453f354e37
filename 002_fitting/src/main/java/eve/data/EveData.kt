/*
 * Loads the game data bundled as a JSON resource into typed, cross-linked item types and builds
 * the lookup tables that the fitting code queries. Properties initialize in declaration order:
 * attributes, then effects whose modifiers name attributes, then groups, market groups and meta
 * groups. Item types and ships follow in the init block through the shared typeInfo helper. An
 * unknown attribute, effect, group or ship reference throws, so no EveData is made; the remaining
 * properties are indexes over itemTypes, whose by-name getters throw on a miss.
 */
package eve.data

import eve.data.AttributeModifier.Operation
import eve.data.utils.ValueByEnum
import eve.data.utils.valueByEnum
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Numbers are read as doubles and truncated, so 2.9 gives 2.
 */
private fun JsonElement.asInt() = jsonPrimitive.double.toInt()
private fun JsonArray.int(i: Int) = this[i].asInt()
/**
 * A JSON null cell gives null; any other value must be a number.
 */
private fun JsonArray.intOrNull(i: Int) = this[i].takeIf { it != JsonNull }?.asInt()
private fun JsonArray.str(i: Int) = this[i].jsonPrimitive.content
private fun JsonArray.strOrNull(i: Int) = this[i].takeIf { it != JsonNull }?.jsonPrimitive?.content
/**
 * Any nonzero number is true.
 */
private fun JsonArray.bool(i: Int) = this[i].asInt() != 0
private fun JsonElement.rows() = jsonArray.map { it.jsonArray }
private fun <T> Map<Int, T>.lookup(id: Int, what: String) = this[id] ?: throw NoSuchElementException("No $what with id $id")
private fun <T> Map<String, T>.lookup(name: String, what: String) = this[name] ?: throw NoSuchElementException("No $what named $name")

class EveData private constructor(json: JsonObject) {
    companion object {
        fun load(): EveData {
            // Throws IllegalStateException if the resource is not on the class path.
            val text = EveData::class.java.getResourceAsStream("/eve/data/eve-data.json")
                ?.use { it.readBytes().decodeToString() }
                ?: throw IllegalStateException("Missing resource /eve/data/eve-data.json")
            return EveData(Json.parseToJsonElement(text).jsonObject)
        }
    }

    // Attribute rows are ordered as id, name, display name, unit, stacking-penalized flag, default
    // value and high-is-good flag.
    val attributes = Attributes(json.getValue("attributes").rows().map { r ->
        val name = r.str(1)
        // A null or empty display name is derived from the camel-case name: maxLockedTargets
        // becomes Max Locked Targets.
        val displayName = r.strOrNull(2)?.ifEmpty { null }
            ?: name.replace(Regex("(?<=[a-z0-9])(?=[A-Z])"), " ").replaceFirstChar(Char::uppercase)
        Attribute<Double>(r.int(0), name, displayName, r.str(3), r.bool(4), r[5].jsonPrimitive.double, r.bool(6),
            if (name.endsWith("Resonance")) 0.0..1.0 else null)
    })

    // This must come after attributes because each modifier names its attributes and an unknown
    // name throws. Domain and category are uppercased before valueOf, but the operation is not.
    private val effectsById = json.getValue("effects").rows().associate { r ->
        r.int(0) to Effect(r.int(0), r.str(1), Effect.Category.valueOf(r.str(2).uppercase()), r.intOrNull(3),
            r[4].rows().map { m ->
                AttributeModifier(AttributeModifier.Domain.valueOf(m.str(0).uppercase()), attributes[m.str(1)],
                    Operation.valueOf(m.str(2)), attributes[m.str(3)], m.intOrNull(4), m.intOrNull(5))
            })
    }

    private class Group(val name: String, val kind: String)

    private val groups = json.getValue("groups").rows().associate { it.int(0) to Group(it.str(1), it.str(2)) }

    fun groupName(groupId: Int): String = groups.lookup(groupId, "group").name

    val marketGroups = json.getValue("marketGroups").rows().associate { it.int(0) to MarketGroup(it.int(0), it.str(1), it.intOrNull(2)) }

    val metaGroups = MetaGroups(json.getValue("metaGroups").rows().map { MetaGroup(it.int(0), it.str(1)) })

    // Shared by plain types and ships. The group must exist, a missing meta group means tech 1,
    // and a missing variation parent makes the type its own parent.
    private fun typeInfo(r: JsonArray, marketGroupId: Int?, metaGroupId: Int?, variationParentId: Int?,
                         values: Map<Int, Double>, effectIds: JsonArray, skills: JsonObject) = TypeInfo(
        itemId = r.int(0),
        name = r.str(1),
        groupId = r.int(2).also { groups.lookup(it, "group") },
        marketGroup = marketGroupId?.let { marketGroups.lookup(it, "market group") },
        metaGroupId = metaGroupId ?: metaGroups.tech1.id,
        variationParentTypeId = variationParentId ?: r.int(0),
        attributeValues = AttributeValues(attributes, values),
        effects = effectIds.map { effectsById.lookup(it.asInt(), "effect") },
        requiredSkills = skills.entries.associate { (id, level) -> id.toInt() to level.asInt() },
    )

    // Assigned once in init, with ships first.
    val itemTypes: List<EveItemType>

    init {
        val types = json.getValue("types").rows().map { r ->
            val info = typeInfo(r, r.intOrNull(3), r.intOrNull(4), r.intOrNull(5),
                r[6].jsonObject.entries.associate { (name, value) -> attributes[name].id to value.jsonPrimitive.double },
                r[7].jsonArray, r[8].jsonObject)
            val group = groups.getValue(info.groupId)
            // The group's kind string picks the concrete type; an unknown kind stops the load.
            when (group.kind) {
                "high" -> ModuleType(info, ModuleSlotType.HIGH)
                "medium" -> ModuleType(info, ModuleSlotType.MEDIUM)
                "low" -> ModuleType(info, ModuleSlotType.LOW)
                "rig" -> ModuleType(info, ModuleSlotType.RIG)
                "subsystem" -> SubsystemType(info, SubsystemType.Kind.valueOf(group.name.substringBefore(' ').uppercase()))
                "charge" -> ChargeType(info)
                "drone" -> DroneType(info)
                "implant" -> ImplantType(info)
                "booster" -> BoosterType(info)
                "tacticalMode" -> TacticalModeType(info,
                    TacticalModeType.Kind.valueOf(info.name.removeSuffix(" Mode").substringAfterLast(' ').uppercase()))
                "environment" -> EnvironmentType(info)
                "skill" -> SkillType(info)
                "cargo" -> MiscItemType(info)
                else -> throw IllegalArgumentException("Unknown group kind ${group.kind} of ${info.name}")
            }
        }
        // Ship rows hold these attributes from column 6 on, in this order.
        val shipColumns = json.getValue("shipColumns").jsonArray.map { attributes[it.jsonPrimitive.content].id }
        val subsystemShipIds = types.filterIsInstance<SubsystemType>().map { it.shipId }.toSet()
        val ships = json.getValue("ships").rows().map { r ->
            // A row may leave out trailing columns; those take the attribute's default
            val values = shipColumns.withIndex()
                .filter { (i, _) -> (r.getOrNull(6 + i) ?: JsonNull) != JsonNull }
                .associate { (i, id) -> id to r[6 + i].jsonPrimitive.double }
            // The flag is true when some subsystem type names this ship.
            ShipType(typeInfo(r, r.intOrNull(3), null, null, values, r[4].jsonArray, r[5].jsonObject), r.int(0) in subsystemShipIds)
        }
        itemTypes = ships + types
    }

    // Declared after init so that itemTypes is already set; if ids repeat, the later type wins.
    private val itemTypeById = itemTypes.associateBy { it.itemId }

    fun itemTypeOrNull(itemId: Int): EveItemType? = itemTypeById[itemId]

    val shipTypes = itemTypes.filterIsInstance<ShipType>()
    val shipTypeByName = shipTypes.associateBy { it.name }

    fun shipType(name: String): ShipType = shipTypeByName.lookup(name, "ship type")

    fun shipType(itemId: Int): ShipType = itemTypeById[itemId] as? ShipType ?: throw NoSuchElementException("No ship type with id $itemId")

    fun shipTypeOrNull(name: String): ShipType? = shipTypeByName[name]

    val moduleTypes = itemTypes.filterIsInstance<ModuleType>()
    private val moduleTypeByName = moduleTypes.associateBy { it.name }
    private val moduleTypesByVariationParent = moduleTypes.groupBy { it.variationParentTypeId }

    fun moduleType(name: String): ModuleType = moduleTypeByName.lookup(name, "module type")

    fun moduleTypeOrNull(itemId: Int): ModuleType? = itemTypeById[itemId] as? ModuleType

    fun moduleTypesByVariationParentTypeId(id: Int): Collection<ModuleType> = moduleTypesByVariationParent[id].orEmpty()

    private val chargeTypes = itemTypes.filterIsInstance<ChargeType>()
    private val chargeTypeByName = chargeTypes.associateBy { it.name }
    private val chargeTypesByGroupId = chargeTypes.groupBy { it.groupId }

    fun chargeType(name: String): ChargeType = chargeTypeByName.lookup(name, "charge type")

    // Collects charges from the module's chargeGroup1 to chargeGroup3 groups, without duplicate
    // groups. When the module has a chargeSize, only charges of that size are kept; otherwise any
    // size passes.
    fun chargesForModule(moduleType: ModuleType): Collection<ChargeType> {
        val size = moduleType.valueOrNull("chargeSize")
        return (1..3).mapNotNull { moduleType.valueOrNull("chargeGroup$it")?.toInt() }.distinct()
            .flatMap { chargeTypesByGroupId[it].orEmpty() }
            .filter { size == null || it.valueOrNull("chargeSize") == size }
    }

    val droneTypes = itemTypes.filterIsInstance<DroneType>()
    private val droneTypesByMarket = droneTypes.groupBy { it.marketGroup }
    private val droneTypesByVariationParent = droneTypes.groupBy { it.variationParentTypeId }

    fun droneTypesByMarketGroup(marketGroup: MarketGroup): Collection<DroneType> = droneTypesByMarket[marketGroup].orEmpty()

    fun droneTypesByVariationParentTypeId(id: Int): Collection<DroneType> = droneTypesByVariationParent[id].orEmpty()

    val implantTypes = ImplantTypes(itemTypes.filterIsInstance<ImplantType>())

    val boosterTypes = itemTypes.filterIsInstance<BoosterType>()
    private val boosterTypesByVariationParent = boosterTypes.groupBy { it.variationParentTypeId }

    fun boosterTypesByVariationParentTypeId(id: Int): Collection<BoosterType> = boosterTypesByVariationParent[id].orEmpty()

    val environmentTypes = itemTypes.filterIsInstance<EnvironmentType>()
    private val environmentTypesByVariationParent = environmentTypes.groupBy { it.variationParentTypeId }

    fun environmentTypesByVariationParentTypeId(id: Int): Collection<EnvironmentType> =
        environmentTypesByVariationParent[id].orEmpty()

    val skillTypes = itemTypes.filterIsInstance<SkillType>()

    fun skillType(itemId: Int): SkillType = itemTypeById[itemId] as? SkillType ?: throw NoSuchElementException("No skill with id $itemId")

    // Keyed by the ship named in each mode's fitsToShipType, which must be a ship id; each such
    // ship needs exactly one mode of every kind, or loading throws.
    val tacticalModeTypesByShipType: Map<ShipType, ValueByEnum<TacticalModeType.Kind, TacticalModeType>> =
        itemTypes.filterIsInstance<TacticalModeType>()
            .groupBy { shipType(it.attributeValue(attributes.fitsToShipType).toInt()) }
            .mapValues { (ship, modes) ->
                valueByEnum { kind: TacticalModeType.Kind ->
                    modes.singleOrNull { it.kind == kind } ?: throw IllegalStateException("$ship needs one $kind mode")
                }
            }

    fun tacticalModeTypes(shipType: ShipType) = tacticalModeTypesByShipType[shipType]
        ?: throw NoSuchElementException("$shipType has no tactical modes")

    // Each kind maps to a list, which is empty when the ship has no subsystem of that kind.
    val subsystemTypeByShipType: Map<ShipType, ValueByEnum<SubsystemType.Kind, List<SubsystemType>>> =
        itemTypes.filterIsInstance<SubsystemType>()
            .groupBy { shipType(it.shipId) }
            .mapValues { (_, subsystems) -> valueByEnum { kind: SubsystemType.Kind -> subsystems.filter { it.kind == kind } } }

    fun subsystemTypes(shipType: ShipType) = subsystemTypeByShipType[shipType]
        ?: throw NoSuchElementException("$shipType has no subsystems")

    val itemTypesByMarketGroup: Map<MarketGroup, Collection<EveItemType>> =
        itemTypes.filter { it.marketGroup != null }.groupBy { it.marketGroup!! }

    // Every item with a market group counts as a cargo item and as priced.
    val cargoItemTypes: Collection<EveItemType> = itemTypes.filter { it.marketGroup != null }
    private val pricedItemTypeIds = cargoItemTypes.map { it.itemId }.toSet()

    // Null for unknown ids and for items without a market group.
    fun pricedItemTypeOrNull(itemId: Int): EveItemType? = itemTypeById[itemId]?.takeIf { it.itemId in pricedItemTypeIds }

    // Rows are ordered as id, name, type, target type ids, and a map from attribute name to a
    // two-number range.
    private val mutaplasmids = json.getValue("mutaplasmids").rows().associate { r ->
        r.int(0) to Mutaplasmid(r.int(0), r.str(1), Mutaplasmid.Type.valueOf(r.str(2)),
            r[3].jsonArray.map { it.asInt() }.toSet(),
            r[4].jsonObject.entries.associate { (name, range) ->
                attributes[name].id to range.jsonArray.let {
                    Mutaplasmid.AttributeMutation(it[0].jsonPrimitive.double, it[1].jsonPrimitive.double)
                }
            })
    }

    fun mutaplasmid(id: Int): Mutaplasmid = mutaplasmids.lookup(id, "mutaplasmid")

    // A mutated type is matched through its base type.
    fun mutaplasmidsFor(type: ModuleOrDroneType): List<Mutaplasmid> =
        mutaplasmids.values.filter { (type.mutation?.baseType ?: type).itemId in it.targetTypeIds }

    // For each modifier of a projected effect: whether it moves the target's attribute in its good direction.
    private fun projectedModifierBenefits(type: ModuleOrDroneType) = type.effects
        .filter { it.category == Effect.Category.PROJECTED }
        .flatMap { it.modifiers }
        .mapNotNull { it.movesInGoodDirection(type) }

    // Offensive when any projected modifier moves its attribute in the bad direction.
    fun isOffensive(type: ModuleOrDroneType) = projectedModifierBenefits(type).any { !it }

    // Assistive only when there is at least one such modifier and all of them help; a type with
    // none is neither offensive nor assistive.
    fun isAssistive(type: ModuleOrDroneType) = projectedModifierBenefits(type).let { it.isNotEmpty() && it.all { b -> b } }
}
