/*
 * Builds the named AffectedPropertySource instances. Each one pairs a description and an optional
 * "nothing fitted" text with a lookup that is given the fit and the set of properties an item
 * affects, and picks one property to report. There are three helper factories. ofFit picks a
 * property of the fit itself and has no missing text. modules takes the first fitted module that
 * passes an EveData filter and whose property is in the affected set. ofModuleAttribute does the
 * same for a property found by attribute name. Module classification goes through
 * IxlavikContext.eveData.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.EveData
import eve.data.ModuleType
import eve.data.typeid.*
import ixlavik.IxlavikContext
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.EveItem
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

/**
 * Null when the item has no attribute of that name or no property for it.
 */
internal fun EveItem<*>.attributeProperty(name: String): AttributeProperty<*>? =
    attributes.byNameOrNull(name)?.let { propertyOrNull(it) }

internal val Module.damageMultiplier get() = attributeProperty("damageMultiplier")

/** The effect sources shared by implants, boosters and the items of the fit itself. */
internal object CommonEffectSources {

    // Same as the filtered form below, with a filter that accepts every module type.
    fun Fit.anyAffectedModuleProperty(
        affected: Set<AttributeProperty<*>>,
        property: (Module) -> AttributeProperty<*>?,
    ): AttributeProperty<*>? = anyAffectedModuleProperty(affected, { true }, property)

    // Walks modules.all in order and returns the first property that is non-null and in affected.
    // A module that passes the filter but whose property isn't affected is skipped, so later
    // modules still get a turn. The filter runs with eveData as its receiver. Returns null when
    // nothing qualifies.
    fun Fit.anyAffectedModuleProperty(
        affected: Set<AttributeProperty<*>>,
        filter: EveData.(ModuleType) -> Boolean,
        property: (Module) -> AttributeProperty<*>?,
    ): AttributeProperty<*>? = modules.all.firstNotNullOfOrNull { module ->
        if (IxlavikContext.eveData.filter(module.type)) property(module)?.takeIf { it in affected } else null
    }

    // Gives the character's missile damage multiplier only when at least one missile launcher is
    // fitted; the affected set isn't consulted here.
    fun missileDamageMultiplierIfMissileLaunchersFitted(fit: Fit): AttributeProperty<*>? =
        fit.character.missileDamageMultiplier.takeIf {
            fit.modules.all.any { IxlavikContext.eveData.isMissileLauncher(it.type) }
        }

    private fun modules(
        description: String,
        missingText: String,
        filter: EveData.(ModuleType) -> Boolean,
        property: (Module) -> AttributeProperty<*>?,
    ) = AffectedPropertySource(description, missingText) { f, a -> f.anyAffectedModuleProperty(a, filter, property) }

    // The lookup ignores the affected set and has no missing text. If the fit's property isn't
    // affected, AffectedPropertySource finds no applied effects for it and shows nothing.
    private fun ofFit(description: String, property: @Composable (Fit) -> AttributeProperty<*>?) =
        AffectedPropertySource(description, null) { fit, _ -> property(fit) }

    // Resolves the property by attribute name on each matching module, so a module type without
    // that attribute is passed over.
    private fun ofModuleAttribute(description: String, missingText: String, filter: EveData.(ModuleType) -> Boolean,
                                  attributeName: String) =
        modules(description, missingText, filter) { it.attributeProperty(attributeName) }

    // Fit-wide sources with no missing text: when the item doesn't affect the property, the source
    // shows nothing.
    val ARMOR_HP = ofFit("armor HP") { ArmorHpSource(it) }
    val STRUCTURE_HP = ofFit("structure HP") { StructureHpProperty(it) }
    val SHIELD_HP = ofFit("shield HP") { ShieldHpProperty(it) }
    val SHIELD_RECHARGE_TIME =
        ofFit("shield recharge time") { ShieldRechargeTimeProperty(it) }
    val CAPACITOR_CAPACITY =
        ofFit("capacitor capacity") { CapacitorCapacitySource(it) }
    val CAPACITOR_RECHARGE_TIME =
        ofFit("capacitor recharge time") { CapacitorRechargeTimeSource(it) }
    val CPU_OUTPUT = ofFit("CPU output") { CpuOutputSource(it) }
    val POWER_OUTPUT = ofFit("power output") { PowerOutputEffect(it) }
    val MAX_VELOCITY = ofFit("max velocity") { MaxVelocitySource(it) }
    val INERTIA_MODIFIER =
        ofFit("inertia modifier") { InertiaModifierSource(it) }
    val SIGNATURE_RADIUS =
        ofFit("signature radius") { SignatureRadiusProperty(it) }
    val SCAN_RESOLUTION = ofFit("scan resolution") { ScanResolutionEffect(it) }
    val TARGETING_RANGE =
        ofFit("targeting range") { TargetingRangeProperty(it) }
    // These two read the ship's attribute by name directly rather than through a dedicated
    // property function.
    val WARP_CAPACITOR_NEED =
        ofFit("warp capacitor need") { it.ship.attributeProperty("warpCapacitorNeed") }
    val WARP_SPEED =
        ofFit("warp speed") { it.ship.attributeProperty("warpSpeedMultiplier") }

    val ARMOR_REPAIR_AMOUNT =
        AffectedPropertySource("armor repair amount", "No armor repairers fitted") { f, a ->
            ArmorRepairAmountSource(f, a)
        }
    // Both repairer cycle-time sources use the same duration lookup and differ only in the module
    // filter and the texts.
    val ARMOR_REPAIRER_DURATION =
        AffectedPropertySource("armor repairer cycle time", "No armor repairers fitted") { f, a ->
            CommonEffectSourcesFilteredModuleDuration(f, a) { isArmorRepairerInclAncillary(it) }
        }
    val STRUCTURE_REPAIRER_DURATION =
        AffectedPropertySource("structure repairer cycle time", "No structure repairers fitted") { f, a ->
            CommonEffectSourcesFilteredModuleDuration(f, a) { isStructureRepairer(it) }
        }
    val SHIELD_BOOST_AMOUNT =
        AffectedPropertySource("shield boost amount", "No shield boosters fitted") { f, a ->
            CommonEffectSourcesShieldBoostAmount(f, a)
        }
    // No filter here: the first fitted module of any type whose powerNeed is affected is reported.
    val SHIELD_UPGRADES_POWER_NEED =
        AffectedPropertySource("shield upgrade power need", "No shield upgrades fitted") { f, a ->
            f.anyAffectedModuleProperty(a, Module::powerNeed)
        }
    // The capacitor-need sources share capacitorNeed and differ only in their module filter and
    // texts.
    val REMOTE_ARMOR_REPAIRER_CAPACITOR_NEED =
        capacitorNeed("remote armor repairer activation cost", "No remote armor repairers fitted") {
            isRemoteArmorRepairerInclAncillaryAndMutadaptive(it)
        }
    val CAPACITOR_EMISSION_CAPACITOR_NEED =
        capacitorNeed("remote capacitor transmitter activation cost", "No remote capacitor transmitters fitted") {
            isRemoteCapacitorTransmitter(it)
        }
    val ECM_CAPACITOR_NEED =
        capacitorNeed("ECM activation cost", "No ECM modules fitted") { isEcm(it) }
    val BURST_JAMMER_CAPACITOR_NEED =
        capacitorNeed("burst jammer activation cost", "No burst jammers fitted") { isBurstJammer(it) }
    val TURRET_CAPACITOR_NEED =
        capacitorNeed("turret activation cost", "No turrets fitted") { isTurret(it) }

    // cpuNeed takes no filter, so all three CPU-need sources run the same lookup and differ only
    // in their description and missing text.
    val ELECTRONICS_UPGRADES_CPU_NEED =
        cpuNeed("electronics upgrade CPU need", "No electronics upgrades fitted")
    val TURRET_CPU_NEED = cpuNeed("turret CPU need", "No turrets fitted")
    val MISSILE_LAUNCHER_CPU_NEED =
        cpuNeed("missile launcher CPU need", "No missile launchers fitted")

    val TURRET_DAMAGE =
        modules("turret damage", "No turrets fitted", { isTurret(it) }) { it.damageMultiplier }
    // The lookup ignores the affected set and takes the damageMultiplier of the first fitted
    // turret, or null when no turret is fitted.
    val TURRET_RATE_OF_FIRE =
        CommonEffectSourcesDpsEffect("turret DPS", "No turrets fitted") { fit, _ ->
            fit.modules.all.firstOrNull { IxlavikContext.eveData.isTurret(it.type) }?.damageMultiplier
        }
    // The first fitted turret whose optimal range is affected, with the same skip-and-continue
    // rule as anyAffectedModuleProperty.
    val TURRET_OPTIMAL_RANGE =
        modules("turret optimal range", "No turrets fitted", { isTurret(it) }) { it.optimalRange }
    val TURRET_FALLOFF =
        AffectedPropertySource("turret falloff", "No turrets fitted") { f, a ->
            CommonEffectSourcesFilteredFalloff(f, a) { isTurret(it) }
        }
    val TURRET_TRACKING_SPEED =
        ofModuleAttribute("turret tracking speed", "No turrets fitted", { isTurret(it) }, "trackingSpeed")

    val MISSILE_DAMAGE =
        AffectedPropertySource("missile damage", "No missile launchers fitted") { f, a ->
            MissileDamageMultiplierSource(f, a)
        }
    val MISSILE_LAUNCHER_RATE_OF_FIRE =
        CommonEffectSourcesDpsEffect("missile DPS", "No missile launchers fitted") { f, a -> MissileDpsSource(f, a) }
    // The missing texts of the missile-charge sources refer to loaded missiles rather than fitted
    // launchers.
    val MISSILE_EXPLOSION_RADIUS =
        AffectedPropertySource("missile explosion radius", "No missiles loaded") { f, a ->
            MissileExplosionRadiusSource(f, a)
        }
    val MISSILE_EXPLOSION_VELOCITY =
        AffectedPropertySource("missile explosion velocity", "No missiles loaded") { f, a ->
            MissileExplosionVelocitySource(f, a)
        }
    val MISSILE_FLIGHT_TIME =
        AffectedPropertySource("missile flight time", "No missiles loaded") { f, a -> MissileFlightTimeEffect(f, a) }
    val MISSILE_VELOCITY =
        AffectedPropertySource("missile velocity", "No missiles loaded") { f, a -> MissileVelocityEffect(f, a) }

    val DRONE_DAMAGE_MULTIPLIER =
        AffectedPropertySource("drone damage", "No drones fitted") { f, a -> DroneDamageMultiplierSource(f, a) }
    val DRONE_DURABILITY =
        AffectedPropertySource("drone HP", "No drones fitted") { f, a -> DroneDurabilityAffected(f, a) }
    val DRONE_OPTIMAL_RANGE =
        AffectedPropertySource("drone optimal range", "No drones fitted") { f, a -> DroneOptimalRangeAffected(f, a) }
    val DRONE_REPAIR_AMOUNT =
        AffectedPropertySource("drone repair amount", "No repair drones fitted") { f, a ->
            DroneRepairAmountAffected(f, a)
        }
    val DRONE_SPEED =
        AffectedPropertySource("drone speed", "No drones fitted") { f, a -> DroneSpeedAffected(f, a) }

    // The webifier and scrambler ranges both use the module's optimalRange, each under its own
    // filter.
    val STASIS_WEBIFIER_RANGE =
        modules("stasis webifier range", "No stasis webifiers fitted", { isStasisWebifier(it) }) { it.optimalRange }
    val WARP_SCRAMBLER_RANGE =
        modules("warp scrambler range", "No warp scramblers fitted", { isWarpScrambler(it) }) { it.optimalRange }

    val SCAN_DEVIATION_EFFECT =
        AffectedPropertySource("probe scan deviation", "No scanner probes loaded") { f, a -> ScanDeviationEffect(f, a) }
    val SCAN_TIME_EFFECT =
        AffectedPropertySource("probe scan time", "No scanner probes loaded") { f, a ->
            CommonEffectSourcesScanTimeEffect(f, a)
        }
    val SCAN_SENSOR_STRENGTH_EFFECT =
        AffectedPropertySource("probe scan strength", "No scanner probes loaded") { f, a ->
            CommonEffectSourcesScanSensorStrengthEffect(f, a)
        }

    val DATA_ANALYSER_VIRUS_STRENGTH =
        AffectedPropertySource("data analyzer virus strength", "No data analyzers fitted") { f, a ->
            DataAnalyserVirusStrengthSource(f, a)
        }
    // The data and relic analyzer sources read the same attribute names; only the module filter
    // tells them apart.
    val DATA_ANALYZER_VIRUS_COHERENCE = ofModuleAttribute(
        "data analyzer virus coherence", "No data analyzers fitted", { isDataAnalyzer(it) }, "virusCoherence"
    )
    val DATA_ANALYZER_ACCESS_DIFFICULTY_BONUS = ofModuleAttribute(
        "data analyzer access chance", "No data analyzers fitted", { isDataAnalyzer(it) }, "accessDifficultyBonus"
    )
    val RELIC_ANALYZER_VIRUS_COHERENCE = ofModuleAttribute(
        "relic analyzer virus coherence", "No relic analyzers fitted", { isRelicAnalyzer(it) }, "virusCoherence"
    )
    val RELIC_ANALYZER_ACCESS_DIFFICULTY_BONUS = ofModuleAttribute(
        "relic analyzer access chance", "No relic analyzers fitted", { isRelicAnalyzer(it) }, "accessDifficultyBonus"
    )
    val SALVAGER_ACCESS_DIFFICULTY_BONUS = ofModuleAttribute(
        "salvager access chance", "No salvagers fitted", { isSalvager(it) }, "accessDifficultyBonus"
    )

    // The filtered lookup is built from the filter inside the composable lookup, on each call, and
    // then applied to the fit and affected set.
    private fun capacitorNeed(description: String, missingText: String, filter: EveData.(ModuleType) -> Boolean) =
        AffectedPropertySource(description, missingText) { f, a ->
            CommonEffectSourcesFilteredCapacitorNeed(filter)(f, a)
        }

    // The description and missing text don't reach the lookup; every CPU-need source calls
    // CommonEffectSourcesCpuNeed the same way.
    private fun cpuNeed(description: String, missingText: String) =
        AffectedPropertySource(description, missingText) { f, a -> CommonEffectSourcesCpuNeed(f, a) }
}
