/*
 * Keeps each tournament's compositions in memory as Compose state and mirrors them to one JSON
 * file per tournament. TournamentContext creates one TournamentRules and one Tournament per
 * descriptor id on first request and reuses them afterwards. A Tournament reads its file once,
 * when it is built, and rewrites the whole file after each change made through its methods. Those
 * methods change the Composition first and then call save, so changes made to a Composition any
 * other way are not written.
 */
package ixlavik.tournaments

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import eve.data.EveData
import eve.data.ShipType
import ixlavik.IxlavikContext
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * A team of ships for a tournament; slots may be empty.
 */
@Stable
class Composition internal constructor(name: String, note: String, ships: List<Ship?>, private val rules: CompositionRules) {
    class Ship(val shipType: ShipType, val active: Boolean = true, val fitId: Int? = null)

    var name by mutableStateOf(name)
        internal set

    val note = note

    /**
     * Changed only through Tournament.setShip; ships exposes it as a read-only List.
     */
    internal val shipList = mutableStateListOf(*ships.toTypedArray())

    val ships: List<Ship?> get() = shipList

    /**
     * Never less than the rules' maximum size, so the editor always has room for empty slots up to
     * it: 3 ships with a maximum of 10 gives 10, while 12 stored ships give 12.
     */
    val visibleSlotCount: Int get() = maxOf(shipList.size, rules.maxCompositionSize)

    /**
     * An index past the stored ships reads as an empty slot instead of throwing, e.g. get(7) with
     * 3 ships gives null.
     */
    operator fun get(index: Int): Ship? = shipList.getOrNull(index)
}

/**
 * A tournament's rules and the user's compositions for it, kept in [file].
 */
@Stable
class Tournament internal constructor(
    val descriptor: TournamentDescriptor,
    val rules: TournamentRules,
    private val eveData: EveData,
    private val file: File,
) {
    /**
     * Ships are stored by item id and turned back into ShipType through eveData when loading.
     */
    @Serializable
    private class StoredShip(val shipTypeId: Int, val active: Boolean, val fitId: Int?)

    @Serializable
    private class StoredComposition(val name: String, val note: String, val ships: List<StoredShip?>)

    /**
     * Loaded once, when the Tournament is built; each change assigns a new list so that observers
     * recompose.
     */
    var compositions: List<Composition> by mutableStateOf(load())
        private set

    fun addComposition(name: String, note: String = "", ships: List<Composition.Ship?> = emptyList()): Composition =
        Composition(name, note, ships, rules.compositionRules).also {
            compositions = compositions + it
            save()
        }

    fun renameComposition(composition: Composition, name: String) {
        composition.name = name
        save()
    }

    fun deleteComposition(composition: Composition) {
        compositions = compositions - composition
        save()
    }

    /**
     * Sets the ship in a slot, adding empty slots up to it when needed.
     */
    fun setShip(composition: Composition, index: Int, ship: Composition.Ship?) {
        // Pads with null slots so the index exists: with 2 ships and index 4, nulls go to slots 2,
        // 3 and 4, and then slot 4 is replaced.
        while (composition.shipList.size <= index)
            composition.shipList.add(null)
        composition.shipList[index] = ship
        save()
    }

    /**
     * A missing file means no compositions yet; the file is first written by save.
     */
    private fun load(): List<Composition> {
        if (!file.exists())
            return emptyList()
        return json.decodeFromString(serializer, file.readText()).map { stored ->
            Composition(stored.name, stored.note, stored.ships.map { ship ->
                ship?.let { Composition.Ship(eveData.shipType(it.shipTypeId), it.active, it.fitId) }
            }, rules.compositionRules)
        }
    }

    /**
     * Writes every composition to a sibling .tmp file and then renames it over the real file.
     */
    private fun save() {
        val stored = compositions.map { composition ->
            StoredComposition(composition.name, composition.note, composition.ships.map { ship ->
                ship?.let { StoredShip(it.shipType.itemId, it.active, it.fitId) }
            })
        }
        val temp = File(file.path + ".tmp")
        temp.writeText(json.encodeToString(serializer, stored))
        temp.renameTo(file)
    }

    private companion object {
        val json = Json { ignoreUnknownKeys = true }
        val serializer = ListSerializer(StoredComposition.serializer())
    }
}

/**
 * The tournaments, with their compositions kept in [directory], one file per tournament.
 */
class TournamentContext(private val eveData: EveData, private val directory: File) {
    /**
     * Keyed by descriptor id, so each rulesFactory result is kept and reused rather than rebuilt
     * on every lookup.
     */
    private val rulesById = ConcurrentHashMap<String, TournamentRules>()
    private val tournamentById = ConcurrentHashMap<String, Tournament>()

    fun rulesOf(descriptor: TournamentDescriptor): TournamentRules =
        rulesById.getOrPut(descriptor.id) { descriptor.rulesFactory(eveData) }

    /**
     * The rules of the tournament chosen in the settings; follows the setting.
     */
    val activeRules: TournamentRules?
        get() = IxlavikContext.settings.activeTournamentId?.let { tournamentDescriptorById[it] }?.let(::rulesOf)

    /**
     * One Tournament per id, so every caller shares the same compositions state; its file is
     * "<id>.json" inside directory.
     */
    fun tournament(descriptor: TournamentDescriptor): Tournament = tournamentById.getOrPut(descriptor.id) {
        Tournament(descriptor, rulesOf(descriptor), eveData, File(directory, "${descriptor.id}.json"))
    }
}
