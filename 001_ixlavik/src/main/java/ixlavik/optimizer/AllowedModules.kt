/*
 * Defines the choices for which module types are offered for a ship, each pairing a display name
 * with a function that returns the permitted modules. Tier entries filter every module type in
 * EveData through a ship-independent predicate. The tournament entry checks legality per ship
 * against the active tournament rules, read when modules are requested. available() reports
 * whether an entry can be offered for the given rules.
 */
package ixlavik.optimizer

import eve.data.EveData
import eve.data.ModuleType
import eve.data.ShipType
import eve.data.typeid.isDeadspaceItem
import eve.data.typeid.isEmpireNavyFactionItem
import eve.data.typeid.isTech1Item
import eve.data.typeid.isTech2Item
import ixlavik.IxlavikContext
import ixlavik.tournaments.TournamentDescriptor
import ixlavik.tournaments.TournamentRules
import ixlavik.ui.fiteditor.isModuleLegal

enum class AllowedModules(
    val displayName: (tourney: TournamentDescriptor?) -> String,
    val modules: (EveData, ShipType) -> Collection<ModuleType>,
    val tournamentOnly: Boolean = false,
) {
    LegalInActiveTournament({"Legal in ${it?.shortName}"}, { eve, module, ship, activeTournamentRules ->
        isModuleLegal(activeTournamentRules, module, ship)
    }, true),
    Tech1("Tech 1 only", { data, module -> isTech1Item(data, module) }),
    Tech2("Tech 2 or lower", { data, module -> isTech1Item(data, module) || isTech2Item(data, module) }),
    /**
     * Each tier repeats the lower tiers' checks, so the allowed set only grows from Tech1 to
     * DeadSpace.
     */
    Faction("Faction or lower", { data, module ->
        isTech1Item(data, module) || isTech2Item(data, module) || isEmpireNavyFactionItem(data, module)
    }),
    DeadSpace("Deadspace or lower", { data, module ->
        isTech1Item(data, module) || isTech2Item(data, module) || isEmpireNavyFactionItem(data, module) ||
                isDeadspaceItem(data, module)
    }),
    /**
     * Returns the full module list unfiltered, ignoring the ship.
     */
    Any({ "Any" }, { data, _ -> data.moduleTypes });
    
    /**
     * Entries built here get a fixed name and are never tournament-only.
     */
    constructor(displayName: String, filter: (EveData, ModuleType) -> Boolean) :
            this({displayName}, { data, _ -> data.moduleTypes.filter { filter(data, it) } }, false)
    
    // The filter receives the rules of the tournament active at the time the modules are requested
    constructor(displayName: (tourney: TournamentDescriptor?) -> String,
                filter: (EveData, ModuleType, ShipType, TournamentRules?) -> Boolean,
                tournamentOnly: Boolean
    ) :
            this(displayName,
                { data, shipType ->
                    val rules = IxlavikContext.tournaments.activeRules
                    data.moduleTypes.filter { filter(data, it, shipType, rules) }
                }, tournamentOnly
            )
    
    /**
     * With null rules, LegalInActiveTournament gives false; every other entry gives true for any
     * rules.
     */
    fun available(tournamentRules: TournamentRules?): Boolean {
        return !tournamentOnly || tournamentRules != null
    }
}
