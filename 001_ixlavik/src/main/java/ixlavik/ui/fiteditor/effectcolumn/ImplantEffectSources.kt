/*
 * Builds the sources that tell an implant's effect row which property of the fit that implant
 * changes, and what to say when nothing matches. Each source is an AffectedPropertySource that
 * pairs a description and a text for the empty case with a lambda. The lambda takes the fit `f`
 * and the affected properties `a`, and returns the one property to show or null. Private helpers
 * turn a module-type filter, or a size, kind or name, into a source, so that most public constants
 * are one-line calls. A few constants instead delegate to dedicated functions.
 */
package ixlavik.ui.fiteditor.effectcolumn

import eve.data.EveData
import eve.data.ModuleType
import eve.data.typeid.*
import ixlavik.ui.fiteditor.effectcolumn.CommonEffectSources.anyAffectedModuleProperty

/**
 * The order matters: the first damage attribute of a charge that is among the affected properties
 * wins. A charge whose emDamage is not affected but whose thermalDamage is yields the thermal
 * property.
 */
private val missileDamageAttributeNames = listOf("emDamage", "thermalDamage", "kineticDamage", "explosiveDamage")

internal object ImplantEffectSources {

    // The filter runs with EveData as its receiver, so the constants below can call type checks
    // such as isAfterburner directly. It is handed to CommonEffectSourcesFilteredCapacitorNeed,
    // and the result is invoked with the fit and the affected set.
    private fun capacitorNeed(description: String, missingText: String, filter: EveData.(ModuleType) -> Boolean) =
        AffectedPropertySource(description, missingText) { f, a ->
            CommonEffectSourcesFilteredCapacitorNeed(filter)(f, a)
        }

    // Works the same way as capacitorNeed, except that the filter goes to
    // CommonEffectSourcesFilteredModuleDuration as a third argument in the same call as the fit
    // and the affected set.
    private fun duration(description: String, missingText: String, filter: EveData.(ModuleType) -> Boolean) =
        AffectedPropertySource(description, missingText) { f, a ->
            CommonEffectSourcesFilteredModuleDuration(f, a, filter)
        }

    // The implant's skill filter picks the turrets; the affected damage multiplier is the first such turret's
    private fun turretDamage(size: String, kind: String) =
        AffectedPropertySource("$size $kind turret damage", "No $size $kind turrets fitted") { f, a ->
            f.anyAffectedModuleProperty(a, { isTurret(it) }) { it.damageMultiplier }
        }

    // Walks the fit's modules in order and skips any module with no loaded charge. It returns the
    // first damage property of a loaded charge that lies in `a`, or null if there is none. The
    // `missiles` argument only shapes the two texts, so which charge is picked rests on `a` alone.
    private fun missileDamage(missiles: String) =
        AffectedPropertySource("$missiles damage", "No $missiles loaded") { f, a ->
            f.modules.all.firstNotNullOfOrNull { module ->
                val charge = module.loadedCharge ?: return@firstNotNullOfOrNull null
                // Tried in the order of missileDamageAttributeNames, one charge at a time, before
                // moving on to the next module.
                missileDamageAttributeNames.firstNotNullOfOrNull { name ->
                    charge.attributeProperty(name)?.takeIf { it in a }
                }
            }
        }

    // `kind` appears as given in the empty text and lowercased in the description. "Armor" gives
    // "armor command burst duration" and "No Armor Command Bursts fitted". The same raw `kind` is
    // what isCommandBurstOfKind compares against.
    private fun mindlinkBonus(kind: String) =
        AffectedPropertySource("${kind.lowercase()} command burst duration", "No $kind Command Bursts fitted") { f, a ->
            ImplantEffectSourcesMindlinkBonus { eveData, type -> eveData.isCommandBurstOfKind(type, kind) }(f, a)
        }

    // Each capacitor-need source differs only in its texts and in the type check that picks which
    // fitted modules count.
    val AFTERBURNER_CAPACITOR_NEED =
        capacitorNeed("afterburner activation cost", "No afterburners fitted") { isAfterburner(it) }
    val MICROWARPDRIVE_CAPACITOR_NEED =
        capacitorNeed("microwarpdrive activation cost", "No microwarpdrives fitted") { isMicrowarpdrive(it) }
    // Either module type qualifies, so a fit with only stasis webifiers still finds a property.
    val PROPULSION_JAMMING_CAPACITOR_NEED =
        capacitorNeed("propulsion jamming activation cost", "No warp scramblers or stasis webifiers fitted") {
            isWarpScrambler(it) || isStasisWebifier(it)
        }
    val SENSOR_LINKING_CAPACITOR_NEED =
        capacitorNeed("sensor linking activation cost", "No sensor dampeners or remote sensor boosters fitted") {
            isSensorLinkingModule(it)
        }
    val TARGET_PAINTING_CAPACITOR_NEED =
        capacitorNeed("target painter activation cost", "No target painters fitted") { isTargetPainter(it) }
    val WEAPON_DISRUPTION_CAPACITOR_NEED =
        capacitorNeed("weapon disruptor activation cost", "No weapon disruptors fitted") { isWeaponDisruptor(it) }
    val SHIELD_EMISSION_CAPACITOR_NEED =
        capacitorNeed("remote shield booster activation cost", "No remote shield boosters fitted") {
            isRemoteShieldBoosterInclAncillary(it)
        }
    // Unlike the capacitor-need sources above, no module filter is given here; the choice of
    // module is left entirely to CommonEffectSourcesCpuNeed.
    val ENERGY_GRID_UPGRADES_CPU_NEED =
        AffectedPropertySource("energy grid upgrade CPU need", "No energy grid upgrades fitted") { f, a ->
            CommonEffectSourcesCpuNeed(f, a)
        }

    val AFTERBURNER_DURATION =
        duration("afterburner duration", "No afterburners fitted") { isAfterburner(it) }
    val SMARTBOMB_DURATION =
        duration("smartbomb cycle time", "No smartbombs fitted") { isSmartBomb(it) }
    val SALVAGER_CYCLE_DURATION =
        duration("salvager cycle time", "No salvagers fitted") { isSalvager(it) }
    // Both analyzer kinds count, matching the virus-coherence source below, which uses the same
    // two checks.
    val DATA_AND_RELIC_ANALYZER_CYCLE_DURATION =
        duration("analyzer cycle time", "No data or relic analyzers fitted") {
            isDataAnalyzer(it) || isRelicAnalyzer(it)
        }
    // The filter and the selector of the virusCoherence attribute go to anyAffectedModuleProperty,
    // which searches only among the data and relic analyzers.
    val DATA_AND_RELIC_ANALYZER_VIRUS_COHERENCE =
        AffectedPropertySource("analyzer virus coherence", "No data or relic analyzers fitted") { f, a ->
            f.anyAffectedModuleProperty(a, { isDataAnalyzer(it) || isRelicAnalyzer(it) }) {
                it.attributeProperty("virusCoherence")
            }
        }

    // These three sources have selection rules of their own, so each delegates wholesale to a
    // dedicated function taking the fit and the affected set.
    val PROPMOD_SPEED_FACTOR_BONUS =
        AffectedPropertySource("propulsion module speed boost", "No propulsion modules fitted") { f, a ->
            ImplantEffectSourcesPropmodSpeedFactorBonus(f, a)
        }
    val AUTO_TARGETING_MISSILES_EXPLOSION_RADIUS =
        AffectedPropertySource("auto-targeting missile explosion radius", "No auto-targeting missiles loaded") { f, a ->
            ImplantEffectSourcesAutoTargetingMissilesExplosionRadius(f, a)
        }
    val DEFENDER_MISSILE_VELOCITY =
        AffectedPropertySource("defender missile velocity", "No defender missiles loaded") { f, a ->
            ImplantEffectSourcesDefenderMissileVelocity(f, a)
        }

    // All nine share the same isTurret filter inside turretDamage; size and kind change only the
    // description and empty text.
    val SMALL_ENERGY_WEAPONS_DAMAGE = turretDamage("small", "energy")
    val SMALL_HYBRID_WEAPONS_DAMAGE = turretDamage("small", "hybrid")
    val SMALL_PROJECTILE_WEAPONS_DAMAGE = turretDamage("small", "projectile")
    val MEDIUM_ENERGY_WEAPONS_DAMAGE = turretDamage("medium", "energy")
    val MEDIUM_HYBRID_WEAPONS_DAMAGE = turretDamage("medium", "hybrid")
    val MEDIUM_PROJECTILE_WEAPONS_DAMAGE = turretDamage("medium", "projectile")
    val LARGE_ENERGY_WEAPONS_DAMAGE = turretDamage("large", "energy")
    val LARGE_HYBRID_WEAPONS_DAMAGE = turretDamage("large", "hybrid")
    val LARGE_PROJECTILE_WEAPONS_DAMAGE = turretDamage("large", "projectile")

    // Each is a missileDamage source, so all seven apply the same search over loaded charges and
    // differ only in their texts.
    val ROCKET_DAMAGE = missileDamage("rockets")
    val LIGHT_MISSILE_DAMAGE = missileDamage("light missiles")
    val HEAVY_ASSAULT_MISSILE_DAMAGE = missileDamage("heavy assault missiles")
    val HEAVY_MISSILE_DAMAGE = missileDamage("heavy missiles")
    val CRUISE_MISSILE_DAMAGE = missileDamage("cruise missiles")
    val TORPEDO_DAMAGE = missileDamage("torpedoes")
    val XL_TORPEDO_DAMAGE = missileDamage("XL torpedoes")

    // The capitalised kind is passed as is, since the empty text uses it unchanged and only the
    // description lowercases it.
    val MINDLINK_ARMOR_BONUS = mindlinkBonus("Armor")
    val MINDLINK_INFORMATION_BONUS = mindlinkBonus("Information")
    val MINDLINK_SHIELD_BONUS = mindlinkBonus("Shield")
    val MINDLINK_SKIRMISH_BONUS = mindlinkBonus("Skirmish")
}
