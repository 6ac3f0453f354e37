package ixlavik.formats

import eve.data.BoosterType
import eve.data.ChargeType
import eve.data.DroneType
import eve.data.EveData
import eve.data.EveItemType
import eve.data.ImplantType
import eve.data.ModuleSlotType
import eve.data.ModuleType
import eve.data.SubsystemType
import ixlavik.storage.StoredFit
import ixlavik.tournaments.Composition
import java.io.Reader
import java.util.WeakHashMap
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.Attributes
import org.xml.sax.InputSource

/**
 * Reads fits from an EVE fitting XML file (with Ixlavik's implant, booster and composition elements).
 */
fun loadFitsFromXml(eveData: EveData, reader: Reader): FitsImportResult {
    // The handler gathers fits while the SAX parser reads.
    val handler = XmlHandler(eveData)
    SAXParserFactory.newInstance().newSAXParser().parse(InputSource(reader), handler)
    // Only fits are returned here; composition elements do not reach this result.
    return FitsImportResult(
        totalFitsCount = handler.readFitsCount,
        fits = handler.fitsAndIds.map { it.first },
        unsuccessful = handler.unparsed,
    )
}

/**
 * A ship of a composition; fitId refers to the fitId of a fitting in the same file.
 */
data class ParsedCompositionShip(val shipTypeId: Int, val active: Boolean, val fitId: String?)

/**
 * One hardware, booster or implant element of a fitting. The slot is the EVE inventory flag, e.g.
 * "hi slot 0", "LoSlot2", "drone bay" or "cargo"; the loaded charge is Ixlavik's addition.
 */
class FitItem(val typeName: String, val slot: String?, val quantity: Int, val kind: Kind, val chargeName: String? = null) {
    enum class Kind { Hardware, Booster, Implant }
}

// Returns null when the element has no type or a non-positive quantity
fun asFitItem(attributes: Attributes, kind: FitItem.Kind): FitItem? {
    val typeName = attributes.getValue("type") ?: return null
    // A missing or non-numeric qty counts as 1.
    val quantity = attributes.getValue("qty")?.toIntOrNull() ?: 1
    if (quantity <= 0)
        return null
    // The slot is read from "slot", or from "flag" when that is absent.
    return FitItem(typeName, attributes.getValue("slot") ?: attributes.getValue("flag"), quantity, kind, attributes.getValue("charge"))
}

/**
 * Weak keys let a map go away with its EveData. WeakHashMap is not thread-safe, hence the lock.
 * With duplicate names, associateBy keeps the last type.
 */
private val itemTypesByNameCache = WeakHashMap<EveData, Map<String, EveItemType>>()

private fun EveData.itemTypeByName(name: String): EveItemType? =
    synchronized(itemTypesByNameCache) { itemTypesByNameCache.getOrPut(this) { itemTypes.associateBy { it.name } } }[name]

/**
 * Matched after lowercasing and removing whitespace, so "hi slot 0" and "HiSlot0" both match; "lo"
 * and "low" both mean the low rack.
 */
private val ModuleSlotRegex = Regex("(hi|med|lo|low|rig)slot(\\d+)")

/**
 * The slot type and index of an EVE inventory flag, or null if it's not a module slot.
 */
private fun moduleSlotOf(slot: String?): Pair<ModuleSlotType, Int>? {
    val match = slot?.lowercase()?.filterNot { it.isWhitespace() }?.let(ModuleSlotRegex::matchEntire) ?: return null
    val slotType = when (match.groupValues[1]) {
        "hi" -> ModuleSlotType.HIGH
        "med" -> ModuleSlotType.MEDIUM
        "rig" -> ModuleSlotType.RIG
        else -> ModuleSlotType.LOW
    }
    // For example, "LoSlot2" gives (LOW, 2). toInt throws for a digit run beyond the Int range.
    return slotType to match.groupValues[2].toInt()
}

private fun isDroneBay(slot: String?) = slot?.lowercase()?.filterNot { it.isWhitespace() } == "dronebay"

/**
 * Makes a fit of the items; items with unknown names are left out. Returns null if the ship is unknown.
 */
fun EveData.parseFit(name: String, shipTypeName: String, items: List<FitItem>): StoredFit? {
    val shipType = shipTypeOrNull(shipTypeName) ?: return null
    val modules = mutableMapOf<ModuleSlotType, MutableList<StoredFit.StoredModule?>>()
    val subsystems = mutableListOf<Int>()
    val drones = mutableListOf<StoredFit.StoredDroneGroup>()
    val implants = mutableListOf<StoredFit.StoredEnabledItem>()
    val boosters = mutableListOf<StoredFit.StoredEnabledItem>()
    val cargo = mutableListOf<StoredFit.StoredCargoItem>()

    // The module always goes into its own type's rack; the flagged slot is only a preferred index.
    fun fitModule(type: ModuleType, slot: Pair<ModuleSlotType, Int>?, chargeName: String?) {
        val rack = modules.getOrPut(type.slotType) { mutableListOf() }
        // A module flagged for another rack, or for a taken slot, goes into the first free slot
        val index = slot?.takeIf { (slotType, index) -> slotType == type.slotType && rack.getOrNull(index) == null }?.second
            ?: rack.indexOfFirst { it == null }.takeIf { it >= 0 }
            ?: rack.size
        while (rack.size <= index)
            rack.add(null)
        // The charge is kept only when its name resolves to a charge type.
        val charge = chargeName?.let(::itemTypeByName) as? ChargeType
        rack[index] = StoredFit.StoredModule(type.itemId, true, type.importedState(), charge?.itemId, null, type.importedExtraAttributes())
    }

    for (item in items) {
        val type = itemTypeByName(item.typeName) ?: continue
        // Branch order matters. Implant and booster elements of the wrong type are dropped, not
        // put in cargo. A drone outside the drone bay, or a module flagged for a non-module slot,
        // goes to cargo.
        when {
            item.kind == FitItem.Kind.Implant -> if (type is ImplantType) implants += StoredFit.StoredEnabledItem(type.itemId)
            item.kind == FitItem.Kind.Booster -> if (type is BoosterType) boosters += StoredFit.StoredEnabledItem(type.itemId)
            type is SubsystemType -> subsystems += type.itemId
            (type is DroneType) && isDroneBay(item.slot) -> drones += StoredFit.StoredDroneGroup(type.itemId, item.quantity, active = true)
            (type is ModuleType) && (moduleSlotOf(item.slot) != null || item.slot == null) ->
                repeat(item.quantity) { fitModule(type, moduleSlotOf(item.slot), item.chargeName) }
            else -> cargo += StoredFit.StoredCargoItem(type.itemId, item.quantity)
        }
    }

    return StoredFit(
        name = name,
        shipTypeId = shipType.itemId,
        modules = modules,
        subsystemTypeIds = subsystems,
        drones = drones,
        implants = implants,
        boosters = boosters,
        cargo = cargo,
    )
}

/**
 * Writes the fits as an EVE fitting XML file, which [loadFitsFromXml] reads back. Mutated modules
 * are written as their base type, and module states are not kept.
 */
fun EveData.fitsToXml(fits: List<StoredFit>, composition: Composition? = null): String = buildString {
    // Replaces & first, so the & of the other entities is not escaped again.
    fun String.escaped() = replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;")
    fun element(name: String, vararg attributes: Pair<String, Any?>) {
        // Null values, such as a module without a charge, leave the attribute out.
        val attributesText = attributes.filter { it.second != null }.joinToString("") { (key, value) -> " $key=\"${value.toString().escaped()}\"" }
        append("    <$name$attributesText/>\n")
    }
    fun nameOf(typeId: Int) = itemTypeOrNull(typeId)?.name

    append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<fittings>\n")
    for (fit in fits) {
        // The fit id is written as fitId, which the composition's ship elements refer to.
        append("  <fitting name=\"${fit.name.escaped()}\" fitId=\"${fit.id}\">\n")
        element("description", "value" to "")
        element("shipType", "value" to shipType(fit.shipTypeId).name)
        val slotNames = listOf(ModuleSlotType.LOW to "low", ModuleSlotType.MEDIUM to "med", ModuleSlotType.HIGH to "hi", ModuleSlotType.RIG to "rig")
        for ((slotType, slotName) in slotNames) {
            // Empty slots and modules of unknown type are skipped but keep their index, so "low
            // slot 2" is written as such even when slot 1 is empty.
            fit.modules[slotType].orEmpty().forEachIndexed { index, module ->
                if (module == null)
                    return@forEachIndexed
                val name = nameOf(module.typeId) ?: return@forEachIndexed
                // Written as "low slot 0" and so on, which moduleSlotOf reads back once whitespace
                // is removed.
                element("hardware", "slot" to "$slotName slot $index", "type" to name, "charge" to module.chargeId?.let(::nameOf))
            }
        }
        // Subsystems are numbered after unknown types are dropped.
        fit.subsystemTypeIds.mapNotNull(::nameOf).forEachIndexed { index, name -> element("hardware", "slot" to "subsystem slot $index", "type" to name) }
        fit.drones.forEach { drone -> nameOf(drone.typeId)?.let { element("hardware", "qty" to drone.size, "slot" to "drone bay", "type" to it) } }
        fit.cargo.forEach { item -> nameOf(item.typeId)?.let { element("hardware", "qty" to item.amount, "slot" to "cargo", "type" to it) } }
        fit.implants.mapNotNull { nameOf(it.typeId) }.forEach { element("implant", "type" to it) }
        fit.boosters.mapNotNull { nameOf(it.typeId) }.forEach { element("booster", "type" to it) }
        append("  </fitting>\n")
    }
    if (composition != null) {
        append("  <composition name=\"${composition.name.escaped()}\">\n    <note>${composition.note.escaped()}</note>\n")
        // Empty composition entries are skipped.
        composition.ships.filterNotNull().forEach { element("ship", "shipType" to it.shipType.name, "active" to it.active, "fitId" to it.fitId) }
        append("  </composition>\n")
    }
    append("</fittings>\n")
}
