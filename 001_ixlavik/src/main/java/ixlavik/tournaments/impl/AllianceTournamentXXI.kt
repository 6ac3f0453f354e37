/*
 * Defines the Alliance Tournament XXI entry: a descriptor whose rules factory turns game data into
 * one composition rule set and one fitting rule set. The file-private cost table and flagship
 * exception set reach callers only through that factory, which needs an EveData to run. Each call
 * builds fresh rule objects. Both rule objects get the same flagship set, so the two checks agree
 * on which non-battleships may lead a team. Each of the eight names in the flagship set also has
 * an entry in the cost table, from Geri at 27 to Laelaps at 41.
 */
package ixlavik.tournaments.impl

import eve.data.EveData
import ixlavik.tournaments.TournamentDescriptor
import ixlavik.tournaments.TournamentRules

val AllianceTournamentXXI: TournamentDescriptor = TournamentDescriptor(
    id = "atxxi",
    name = "Alliance Tournament XXI",
    baseName = "AT\u202fXXI",
    rulesFactory = ::allianceTournamentXXIRules,
)

/**
 * Cost of each ship allowed in AT XXI, keyed by ship type name.
 */
private val ShipCostByName: Map<String, Int> = mapOf(
    "Impairor" to 1, "Ibis" to 1, "Velator" to 1, "Reaper" to 1,

    "Executioner" to 4, "Tormentor" to 4, "Punisher" to 6, "Magnate" to 4,
    "Condor" to 4, "Kestrel" to 4, "Merlin" to 4, "Heron" to 4,
    "Atron" to 4, "Tristan" to 4, "Incursus" to 4, "Imicus" to 4,
    "Slasher" to 4, "Breacher" to 4, "Rifter" to 4, "Probe" to 4,
    "Inquisitor" to 3, "Bantam" to 3, "Navitas" to 3, "Burst" to 3,
    "Crucifier" to 8, "Griffin" to 7, "Maulus" to 7, "Vigil" to 6,
    "Imperial Navy Slicer" to 6, "Crucifier Navy Issue" to 6,
    "Caldari Navy Hookbill" to 5, "Griffin Navy Issue" to 5,
    "Federation Navy Comet" to 6, "Maulus Navy Issue" to 6,
    "Republic Fleet Firetail" to 6, "Vigil Fleet Issue" to 6,
    "Vengeance" to 9, "Retribution" to 9, "Hawk" to 9, "Harpy" to 9,
    "Ishkur" to 9, "Enyo" to 9, "Wolf" to 9, "Jaguar" to 9,
    "Anathema" to 4, "Buzzard" to 4, "Helios" to 4, "Cheetah" to 4,
    "Purifier" to 7, "Manticore" to 7, "Nemesis" to 7, "Hound" to 7,
    "Sentinel" to 11, "Kitsune" to 10, "Keres" to 12, "Hyena" to 11,
    "Crusader" to 6, "Malediction" to 6, "Crow" to 6, "Raptor" to 6,
    "Taranis" to 6, "Ares" to 6, "Claw" to 6, "Stiletto" to 6,
    "Deacon" to 10, "Kirin" to 10, "Thalia" to 10, "Scalpel" to 10,
    "Coercer" to 5, "Dragoon" to 5, "Cormorant" to 5, "Corax" to 5,
    "Catalyst" to 5, "Algos" to 5, "Thrasher" to 5, "Talwar" to 5,

    "Pontifex" to 12, "Stork" to 12, "Magus" to 12, "Bifrost" to 12,
    "Heretic" to 9, "Flycatcher" to 9, "Eris" to 9, "Sabre" to 9,
    "Confessor" to 10, "Jackdaw" to 9, "Hecate" to 10, "Svipul" to 10,

    "Arbitrator" to 12, "Blackbird" to 13, "Celestis" to 13,
    "Bellicose" to 10, "Augoror" to 19, "Osprey" to 19, "Exequror" to 19,
    "Scythe" to 19, "Maller" to 10, "Omen" to 9, "Moa" to 9,
    "Caracal" to 8, "Vexor" to 9, "Thorax" to 9, "Stabber" to 9,
    "Rupture" to 9,
    "Augoror Navy Issue" to 17, "Omen Navy Issue" to 16,
    "Caracal Navy Issue" to 14, "Osprey Navy Issue" to 14,
    "Exequror Navy Issue" to 16, "Vexor Navy Issue" to 16,
    "Scythe Fleet Issue" to 16, "Stabber Fleet Issue" to 16,

    "Zealot" to 22, "Sacrilege" to 23,
    "Eagle" to 20, "Cerberus" to 21, "Ishtar" to 22, "Deimos" to 23,
    "Vagabond" to 23, "Muninn" to 22,
    "Devoter" to 24,
    "Onyx" to 24, "Phobos" to 24,
    "Broadsword" to 24,
    "Guardian" to 32, "Basilisk" to 32, "Oneiros" to 32, "Scimitar" to 32,
    "Curse" to 30,
    "Pilgrim" to 25, "Falcon" to 28, "Rook" to 28, "Arazu" to 28, "Lachesis" to 28,
    "Huginn" to 25, "Rapier" to 25,
    "Legion" to 30, "Tengu" to 30, "Proteus" to 30, "Loki" to 30,

    "Oracle" to 21, "Naga" to 20, "Talos" to 21, "Tornado" to 21,

    "Prophecy" to 27, "Harbinger" to 27, "Drake" to 27, "Ferox" to 27,
    "Brutix" to 27, "Myrmidon" to 27, "Hurricane" to 27, "Cyclone" to 27,
    "Harbinger Navy Issue" to 30, "Drake Navy Issue" to 28,
    "Brutix Navy Issue" to 30, "Hurricane Fleet Issue" to 30,

    "Damnation" to 34, "Absolution" to 34, "Vulture" to 34, "Nighthawk" to 34,
    "Astarte" to 34, "Eos" to 34, "Claymore" to 34, "Sleipnir" to 34,
    "Abaddon" to 37, "Apocalypse" to 37, "Armageddon" to 37, "Scorpion" to 37,
    "Raven" to 35, "Rokh" to 36, "Hyperion" to 37, "Megathron" to 36,
    "Dominix" to 37, "Tempest" to 37, "Typhoon" to 37,
    "Maelstrom" to 34, "Praxis" to 35,
    "Apocalypse Navy Issue" to 40, "Armageddon Navy Issue" to 42, "Scorpion Navy Issue" to 42,
    "Raven Navy Issue" to 38, "Megathron Navy Issue" to 40, "Dominix Navy Issue" to 43,
    "Tempest Fleet Issue" to 40, "Typhoon Fleet Issue" to 44,

    "Redeemer" to 41, "Widow" to 48, "Sin" to 41, "Panther" to 41,
    "Paladin" to 47, "Golem" to 45, "Kronos" to 46, "Vargur" to 47,
    "Babaroga" to 50,

    "Bestower" to 3, "Sigil" to 3,
    "Badger" to 3, "Tayra" to 3, "Nereus" to 3, "Kryos" to 3,
    "Epithal" to 3, "Miasmos" to 3,
    "Iteron Mark V" to 3, "Hoarder" to 3, "Mammoth" to 3, "Wreathe" to 3,
    "Dramiel" to 8, "Cruor" to 9, "Worm" to 10, "Garmur" to 8,
    "Succubus" to 8, "Astero" to 8, "Daredevil" to 8,

    "Cynabal" to 15, "Ashimmu" to 18, "Gila" to 24, "Orthrus" to 19,
    "Phantasm" to 18, "Stratios" to 18, "Vigilant" to 18,

    "Machariel" to 45, "Bhaalgorn" to 50, "Rattlesnake" to 50,
    "Barghest" to 50, "Nightmare" to 49, "Vindicator" to 47,
    "Gnosis" to 27,

    "Sunesis" to 5,
    "Thunderchild" to 35, "Stormbringer" to 14, "Skybreaker" to 5,
    "Leshak" to 49, "Zarmazd" to 32, "Drekavac" to 32,
    "Ikitursa" to 26, "Rodiva" to 22, "Draugur" to 14, "Vedmak" to 19,
    "Kikimora" to 12, "Nergal" to 10, "Damavik" to 8,

    "Echo" to 2, "Hematos" to 2, "Immolator" to 2, "Taipan" to 2, "Violator" to 2,
    "Magnate Navy Issue" to 6, "Heron Navy Issue" to 4, "Imicus Navy Issue" to 6,
    "Probe Fleet Issue" to 6, "Thrasher Fleet Issue" to 11, "Cormorant Navy Issue" to 9,
    "Coercer Navy Issue" to 11, "Catalyst Navy Issue" to 11,
    "Cyclone Fleet Issue" to 30, "Ferox Navy Issue" to 28, "Prophecy Navy Issue" to 30, "Myrmidon Navy Issue" to 30,
    "Metamorphosis" to 5,

    "Khizriel" to 33, "Alligator" to 34,
    "Mamba" to 14, "Mekubal" to 10, "Squall" to 7, "Deluge" to 10,
    "Geri" to 27, "Bestla" to 39, "Laelaps" to 41, "Raiju" to 32,
    "Shapash" to 30, "Cybele" to 40,
    "Cenotaph" to 35, "Sidewinder" to 31, "Cobra" to 36,
    "Tholos" to 14,
)

/**
 * Ships that may serve as flagships although they are not battleships.
 */
private val nonBattleshipFlagships: Set<String> = setOf(
    "Geri", "Bestla", "Laelaps", "Raiju", "Shapash", "Cybele",
    "Sidewinder", "Cobra",
)

/**
 * The same ShipCostByName and nonBattleshipFlagships values feed these rules, so a ship's AT XXI
 * cost and flagship eligibility come from one place. Ship names must match the keys exactly,
 * including the spacing and the "Navy Issue" or "Fleet Issue" suffixes. maxCompositionSize 10,
 * maxCompositionCost 200 and maxShipsInSizeClass 3 are passed as they stand, and this tournament
 * changes no other setting.
 */
private fun AtXXICompositionRules(eveData: EveData): AllianceTournamentCompositionRules =
    AllianceTournamentCompositionRules(
        eveData = eveData,
        maxCompositionSize = 10,
        maxCompositionCost = 200,
        shipCostByName = ShipCostByName,
        maxShipsInSizeClass = 3,
        nonBattleshipFlagships = nonBattleshipFlagships,
    )

/**
 * Fitting rules get the same eveData and the same nonBattleshipFlagships set as the composition
 * rules, but no cost table and no size or cost limits. Only the composition side receives ship
 * costs, so a cost change in ShipCostByName reaches these rules through no path shown here. Adding
 * a ship to the flagship set changes both rule objects at once, because they hold one shared set.
 */
private fun AtXXIFittingRules(eveData: EveData): AllianceTournamentFittingRules =
    AllianceTournamentFittingRules(
        eveData = eveData,
        nonBattleshipFlagships = nonBattleshipFlagships,
    )

/**
 * This function serves as the descriptor's rulesFactory, so it must keep the shape (EveData) ->
 * TournamentRules for the reference in AllianceTournamentXXI to compile. The single eveData
 * argument goes to both builders, so composition and fitting checks work from one data source.
 * Kotlin evaluates these named arguments in the order written: composition is built first, then
 * fitting. Neither builder takes the other's result, so swapping the two lines would change only
 * that order. Callers get one TournamentRules that holds both objects together.
 */
private fun allianceTournamentXXIRules(eveData: EveData): TournamentRules =
    TournamentRules(
        composition = AtXXICompositionRules(eveData),
        fitting = AtXXIFittingRules(eveData),
    )
