/*
 * Classifies item types by their group name, meta group, name prefix or name words. Most checks
 * look up the group name through EveData.groupName and compare it exactly with one or more names.
 * A few match a prefix or substring of the group name instead, and the ship, booster and analyzer
 * checks look only at the type's own name. Some checks exist both as EveData extensions and as
 * plain functions taking EveData first.
 */
package eve.data.typeid

import eve.data.BoosterType
import eve.data.EveData
import eve.data.EveItemType
import eve.data.ShipType

/**
 * Uses an exact match against any of the given names, and the vararg lets one check accept several
 * groups.
 */
private fun EveData.inGroup(type: EveItemType, vararg groupNames: String) = groupName(type.groupId) in groupNames

/**
 * Matches on both id and name, so a name missing from metaGroups.all gives false rather than
 * throwing as MetaGroups.byName does.
 */
private fun EveData.hasMetaGroup(type: EveItemType, name: String) =
    metaGroups.all.any { it.id == type.metaGroupId && it.name == name }

/**
 * Any listed prefix qualifies. Each ends with a space so that the match stops at a word boundary.
 */
private val EMPIRE_NAVY_PREFIXES = listOf("Imperial Navy ", "Caldari Navy ", "Federation Navy ", "Republic Fleet ",
    "Khanid Navy ", "Ammatar Navy ", "Navy ")
private val LOW_TIER_PIRATE_PREFIXES = listOf("Arch Angel ", "Angel ", "Blood ", "Guristas ", "Sansha ", "Serpentis ")

/**
 * Compares against the id of the group named "Tech I" that MetaGroups looked up.
 */
fun isTech1Item(eveData: EveData, type: EveItemType) = type.metaGroupId == eveData.metaGroups.tech1.id

fun isTech2Item(eveData: EveData, type: EveItemType) = type.metaGroupId == eveData.metaGroups.tech2.id

fun isDeadspaceItem(eveData: EveData, type: EveItemType) = eveData.hasMetaGroup(type, "Deadspace")

fun EveData.isEmpireNavyFactionItem(type: EveItemType) =
    hasMetaGroup(type, "Faction") && EMPIRE_NAVY_PREFIXES.any { type.name.startsWith(it) }

/**
 * Runs the same check as the extension above. Both would compile to a static method taking EveData
 * and the type, so JvmName gives this one a separate JVM name.
 */
@JvmName("isEmpireNavyFactionItem2")
fun isEmpireNavyFactionItem(eveData: EveData, type: EveItemType) = eveData.isEmpireNavyFactionItem(type)

fun EveData.isLowTierPirateFactionItem(type: EveItemType) =
    hasMetaGroup(type, "Faction") && LOW_TIER_PIRATE_PREFIXES.any { type.name.startsWith(it) }

fun isReactiveArmorHardener(eveData: EveData, type: EveItemType) = eveData.inGroup(type, "Armor Resistance Shift Hardener")

fun EveData.isCommandBurst(type: EveItemType) = inGroup(type, "Command Burst")

/**
 * Uses a separate JVM name for the same reason as isEmpireNavyFactionItem2.
 */
@JvmName("isCommandBurst2")
fun isCommandBurst(eveData: EveData, type: EveItemType) = eveData.isCommandBurst(type)

fun EveData.isShieldBoosterInclAncillary(type: EveItemType) = inGroup(type, "Shield Booster", "Ancillary Shield Booster")

fun EveData.isArmorRepairerInclAncillary(type: EveItemType) = inGroup(type, "Armor Repair Unit", "Ancillary Armor Repairer")

fun EveData.isRemoteArmorRepairerInclAncillaryAndMutadaptive(type: EveItemType) =
    inGroup(type, "Remote Armor Repairer", "Ancillary Remote Armor Repairer", "Mutadaptive Remote Armor Repairer")

fun EveData.isRemoteCapacitorTransmitter(type: EveItemType) = inGroup(type, "Remote Capacitor Transmitter")

fun EveData.isRemoteShieldBoosterInclAncillary(type: EveItemType) =
    inGroup(type, "Remote Shield Booster", "Ancillary Remote Shield Booster")

fun EveData.isRemoteStructureRepairer(type: EveItemType) = inGroup(type, "Remote Hull Repairer")

fun isCombatDrone(eveData: EveData, type: EveItemType) = eveData.inGroup(type, "Combat Drone")

fun isMiningDrone(eveData: EveData, type: EveItemType) = eveData.inGroup(type, "Mining Drone")

/**
 * Matches a substring of the group name, so any group whose name contains "Wormhole" counts, as do
 * the two storm checks below.
 */
fun isWormhole(eveData: EveData, type: EveItemType) = eveData.groupName(type.groupId).contains("Wormhole")

fun isMetaliminalStorm(eveData: EveData, type: EveItemType) = eveData.groupName(type.groupId).contains("Metaliminal")

fun isAbyssalStorm(eveData: EveData, type: EveItemType) = eveData.groupName(type.groupId).contains("Abyssal")

/**
 * Compares the exact type name only.
 */
fun ShipType.isTengu() = name == "Tengu"
fun ShipType.isLoki() = name == "Loki"
fun ShipType.isLegion() = name == "Legion"
fun ShipType.isProteus() = name == "Proteus"

/**
 * Padding both sides with spaces makes the family match whole words at the start, middle or end of
 * the name. For example, "Drop" matches "Standard Drop Booster" but not a longer word that begins
 * with "Drop".
 */
private fun BoosterType.isFamily(family: String) = " $name ".contains(" $family ")

val BoosterType.isBluePill get() = isFamily("Blue Pill")
val BoosterType.isExile get() = isFamily("Exile")
val BoosterType.isMindflood get() = isFamily("Mindflood")
val BoosterType.isXInstinct get() = isFamily("X-Instinct")
val BoosterType.isDrop get() = isFamily("Drop")
val BoosterType.isFrentix get() = isFamily("Frentix")
val BoosterType.isSoothSayer get() = isFamily("Sooth Sayer")
val BoosterType.isCrash get() = isFamily("Crash")
val BoosterType.isAgencyHardshell get() = isFamily("Agency 'Hardshell'")
val BoosterType.isAgencyOverclocker get() = isFamily("Agency 'Overclocker'")
val BoosterType.isAgencyPyrolancea get() = isFamily("Agency 'Pyrolancea'")
val BoosterType.isQuafeZeroClassic get() = isFamily("Quafe Zero Classic")
val BoosterType.isQuafeZeroGreenApple get() = isFamily("Quafe Zero Green Apple")
val BoosterType.isAntipharmakonToxot get() = isFamily("Antipharmakon Toxot")
val BoosterType.isVeilguard get() = isFamily("Veilguard")

// Module families the fit editor's effect column looks for
fun EveData.isTurret(type: EveItemType) =
    inGroup(type, "Energy Weapon", "Hybrid Weapon", "Projectile Weapon", "Precursor Weapon")
/**
 * Matches a prefix, so every group whose name starts with "Missile Launcher" counts.
 */
fun EveData.isMissileLauncher(type: EveItemType) = groupName(type.groupId).startsWith("Missile Launcher")
fun EveData.isStructureRepairer(type: EveItemType) = inGroup(type, "Hull Repair Unit")
fun EveData.isEcm(type: EveItemType) = inGroup(type, "ECM")
fun EveData.isBurstJammer(type: EveItemType) = inGroup(type, "Burst Jammer")
fun EveData.isStasisWebifier(type: EveItemType) = inGroup(type, "Stasis Web")
fun EveData.isWarpScrambler(type: EveItemType) = inGroup(type, "Warp Scrambler")
fun EveData.isSensorLinkingModule(type: EveItemType) = inGroup(type, "Sensor Dampener", "Remote Sensor Booster")
fun EveData.isTargetPainter(type: EveItemType) = inGroup(type, "Target Painter")
fun EveData.isWeaponDisruptor(type: EveItemType) = inGroup(type, "Weapon Disruptor")
fun EveData.isSmartBomb(type: EveItemType) = inGroup(type, "Smart Bomb")
fun EveData.isSalvager(type: EveItemType) = inGroup(type, "Salvager")
fun EveData.isTractorBeam(type: EveItemType) = inGroup(type, "Tractor Beam")
/**
 * Requires both the propulsion group and the word in the type name. The name match is
 * case-sensitive.
 */
fun EveData.isAfterburner(type: EveItemType) = inGroup(type, "Propulsion Module") && type.name.contains("Afterburner")
fun EveData.isMicrowarpdrive(type: EveItemType) = inGroup(type, "Propulsion Module") && type.name.contains("Microwarpdrive")
/**
 * This check and the two after it use only the type name and never read EveData.
 */
fun EveData.isDataAnalyzer(type: EveItemType) = type.name.startsWith("Data Analyzer")
fun EveData.isRelicAnalyzer(type: EveItemType) = type.name.startsWith("Relic Analyzer")
fun EveData.isTriageModule(type: EveItemType) = type.name.contains("Triage Module")
// Command bursts are named "<Kind> Command Burst I/II"
fun EveData.isCommandBurstOfKind(type: EveItemType, kind: String) = type.name.startsWith("$kind Command Burst")
