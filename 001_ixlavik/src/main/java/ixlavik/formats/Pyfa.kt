/*
 * Imports fits from a pyfa SQLite database opened read-only. readFit turns each row of the fits
 * table into a StoredFit, running one query per table for that fit; fits that can't be read are
 * reported by name and ship. Projected and command links between fits are read afterwards and kept
 * only when both ends were imported. Projected links are split into hostile and friendly by
 * whether the source fit carries offensive items. query handles the statement and result set for
 * all of this.
 */
package ixlavik.formats

import eve.data.BoosterType
import eve.data.DroneType
import eve.data.EveData
import eve.data.ImplantType
import eve.data.ModuleSlotType
import eve.data.ModuleType
import eve.data.ShipType
import eve.data.SubsystemType
import eve.data.TacticalModeType
import ixlavik.storage.StoredFit
import java.io.File
import java.io.FileNotFoundException
import java.sql.Connection
import java.sql.ResultSet
import org.sqlite.SQLiteConfig

/**
 * A row of pyfa's mutators table: the rolled value of one attribute of a mutated module.
 */
class PyfaMutator(val attrId: Int, val value: Double)

// pyfa's Slot values, kept in the dummySlot of empty slots
private val pyfaSlotTypes = mapOf(1 to ModuleSlotType.LOW, 2 to ModuleSlotType.MEDIUM, 3 to ModuleSlotType.HIGH, 4 to ModuleSlotType.RIG)

/**
 * Reads all the fits in pyfa's saved data (saveddata.db), with the command and projected fits among
 * them; a projected fit is hostile when it carries an offensive module or drone.
 */
fun loadFitsFromPyfa(eveData: EveData, file: File): FitsImportResult {
    /**
     * Checked first so a missing path or a directory fails with FileNotFoundException naming the
     * path.
     */
    if (!file.isFile)
        throw FileNotFoundException(file.path)
    /**
     * Read-only so importing can't change pyfa's file; use closes the connection on every exit
     * path, including the return inside.
     */
    SQLiteConfig().apply { setReadOnly(true) }.createConnection("jdbc:sqlite:${file.absolutePath}").use { db ->
        val fitRows = db.query("SELECT ID, shipID, name, modeID FROM fits") { PyfaFitRow(getInt(1), getInt(2), getString(3).orEmpty(), getInt(4)) }
        // Keyed by pyfa's fit ID, so projected and command rows, which refer to fits by those IDs,
        // can find their StoredFit.
        val fitsById = mutableMapOf<Int, StoredFit>()
        val unsuccessful = mutableListOf<UnloadedFit>()
        for (row in fitRows) {
            val fit = with(eveData) { db.readFit(row) }
            if (fit == null)
                // The ship name falls back to "#" plus the ship id when its type is unknown, such
                // as "#12345".
                unsuccessful += UnloadedFit(row.name, eveData.itemTypeOrNull(row.shipId)?.name ?: "#${row.shipId}")
            else
                fitsById[row.id] = fit
        }

        // Columns are source id, target id, amount and active flag; rows whose source or target
        // fit wasn't imported become null and are dropped.
        fun effects(sql: String) = db.query(sql) {
            val source = fitsById[getInt(1)]
            val target = fitsById[getInt(2)]
            if ((source == null) || (target == null)) null else ImportedRemoteFitEffect(source, target, getInt(3), getInt(4) != 0)
        }.filterNotNull()
        val (hostile, friendly) = effects("SELECT sourceID, victimID, amount, active FROM projectedFits")
            .partition { eveData.hasOffensiveItems(it.affectingFit) }
        // totalFitsCount counts every row of fits, imported or not; command links get a constant
        // amount of 1 from their query.
        return FitsImportResult(
            totalFitsCount = fitRows.size,
            fits = fitsById.values.toList(),
            commandFitEffects = effects("SELECT boosterID, boostedID, 1, active FROM commandFits"),
            friendlyFitEffects = friendly,
            hostileFitEffects = hostile,
            unsuccessful = unsuccessful,
        )
    }
}

private class PyfaFitRow(val id: Int, val shipId: Int, val name: String, val modeId: Int)

/**
 * True when any fitted module or drone group's type is offensive; empty slots and unknown types
 * count as not offensive.
 */
private fun EveData.hasOffensiveItems(fit: StoredFit): Boolean =
    fit.modules.values.flatten().any { module -> module?.let { moduleTypeOrNull(it.typeId) }?.let(::isOffensive) == true } ||
        fit.drones.any { drone -> (itemTypeOrNull(drone.typeId) as? DroneType)?.let(::isOffensive) == true }

/**
 * Lets readFit call itemTypeOrNull and the other lookups on the EveData the caller supplies
 * through with.
 */
context(EveData)
private fun Connection.readFit(row: PyfaFitRow): StoredFit? {
    // A ship id that isn't a known ShipType yields null, which the caller reports as unsuccessful.
    val shipType = itemTypeOrNull(row.shipId) as? ShipType ?: return null
    // Mutator rows for every module of this fit, grouped by module ID into lists of attribute
    // rolls.
    val mutators = query("SELECT moduleID, attrID, value FROM mutators WHERE moduleID IN (SELECT ID FROM modules WHERE fitID = ?)", row.id) {
        getInt(1) to PyfaMutator(getInt(2), getDouble(3))
    }.groupBy({ it.first }, { it.second })
    // Null ids read as 0, which PyfaModule takes as "none"
    val modules = query(
        "SELECT ID, dummySlot, position, itemID, baseItemID, state, chargeID, mutaplasmidID, projected FROM modules WHERE fitID = ? ORDER BY position",
        row.id
    ) {
        // Column 1 is the module ID, used only to find that module's mutators.
        val module = PyfaModule(getInt(2), getInt(3), getInt(4), getInt(5), getInt(6), getInt(7), getInt(8), mutators[getInt(1)].orEmpty())
        // Paired with the projected flag, which decides below whether this is a remote module or a
        // fitted one.
        module to (getInt(9) != 0)
    }

    // pyfa keeps one list of modules; a module's slot is its place among those of its rack
    val racks = mutableMapOf<ModuleSlotType, MutableList<StoredFit.StoredModule?>>()
    val subsystemIds = mutableListOf<Int>()
    val remoteModules = mutableListOf<StoredFit.StoredModule>()
    // Modules arrive in position order, so appending each to its rack keeps pyfa's order within
    // the rack.
    for ((module, projected) in modules) {
        val type = itemTypeOrNull(module.baseModuleTypeId)
        val storedModule = module.toStoredModule()
        when {
            type is SubsystemType -> subsystemIds += type.itemId
            // listOfNotNull drops a projected module that toStoredModule turned into null rather
            // than keeping an empty entry.
            projected -> remoteModules.addAll(listOfNotNull(storedModule))
            else -> {
                // An empty or unknown module falls back to its dummySlot, so dummySlot 3 puts it
                // in the high rack; any other value skips the row.
                val slotType = (type as? ModuleType)?.slotType ?: pyfaSlotTypes[module.dummySlot] ?: continue
                // A null storedModule is still appended as an empty slot, so later modules keep
                // their positions.
                racks.getOrPut(slotType) { mutableListOf() } += storedModule?.copy(extraAttributes = (type as ModuleType).importedExtraAttributes())
            }
        }
    }

    // Column 4 splits drones into the fit's own drones and remote drones below; non-drone types
    // are dropped, and a group is active when amountActive is above 0.
    val drones = query("SELECT itemID, amount, amountActive, projected FROM drones WHERE fitID = ?", row.id) {
        (itemTypeOrNull(getInt(1)) as? DroneType)?.let { StoredFit.StoredDroneGroup(it.itemId, getInt(2), getInt(3) > 0) to (getInt(4) != 0) }
    }.filterNotNull()
    // In each list, items whose ids aren't known types of the expected kind are dropped rather
    // than failing the fit.
    return StoredFit(
        name = row.name,
        shipTypeId = shipType.itemId,
        modules = racks,
        subsystemTypeIds = subsystemIds,
        tacticalModeTypeId = (itemTypeOrNull(row.modeId) as? TacticalModeType)?.itemId,
        drones = drones.filter { !it.second }.map { it.first },
        implants = query("SELECT i.itemID, i.active FROM implants i JOIN fitImplants f ON f.implantID = i.ID WHERE f.fitID = ?", row.id) {
            (itemTypeOrNull(getInt(1)) as? ImplantType)?.let { StoredFit.StoredEnabledItem(it.itemId, getInt(2) != 0) }
        }.filterNotNull(),
        boosters = query("SELECT itemID, active FROM boosters WHERE fitID = ?", row.id) {
            (itemTypeOrNull(getInt(1)) as? BoosterType)?.let { StoredFit.StoredEnabledItem(it.itemId, getInt(2) != 0) }
        }.filterNotNull(),
        cargo = query("SELECT itemID, amount FROM cargo WHERE fitID = ?", row.id) {
            // Cargo accepts any known item type, whereas implants and boosters must be of their
            // own kind.
            itemTypeOrNull(getInt(1))?.let { StoredFit.StoredCargoItem(it.itemId, getInt(2)) }
        }.filterNotNull(),
        remoteModules = remoteModules,
        remoteDrones = drones.filter { it.second }.map { it.first },
    )
}

/**
 * Binds each Int parameter in order to the ? placeholders, runs the query and maps every row with
 * readRow; use closes the statement and result set even if readRow throws.
 */
private fun <T> Connection.query(sql: String, vararg parameters: Int, readRow: ResultSet.() -> T): List<T> =
    prepareStatement(sql).use { statement ->
        parameters.forEachIndexed { index, value -> statement.setInt(index + 1, value) }
        statement.executeQuery().use { resultSet ->
            buildList {
                // next() moves to the first row on its first call, so an empty result gives an
                // empty list.
                while (resultSet.next())
                    add(resultSet.readRow())
            }
        }
    }
