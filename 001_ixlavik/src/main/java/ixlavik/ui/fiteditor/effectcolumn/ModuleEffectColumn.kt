/*
 * Works out what the effect column shows for a fitted module. ModuleEffectSources holds row
 * sources that read either a fit-level property of the module or a value straight off the module,
 * each with a formatter. displayedModuleEffect builds one ModuleInfo and picks a group of those
 * sources by the first trait the module has. It then merges the group into a main text or uses the
 * module's effects on the fit. The order of its branches decides which group a module with several
 * traits gets.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.asCapacitorEnergy
import eve.data.millisAsTime
import eve.data.toDecimalWithSignificantDigitsAtMost
import eve.data.typeid.isTractorBeam
import eve.data.typeid.isTriageModule
import ixlavik.IxlavikContext
import ixlavik.fitting.Fit
import ixlavik.fitting.Module
import ixlavik.ui.widgets.TextAndTooltip

/**
 * Rounds for display to at most 4 significant digits.
 */
internal fun Double.shortText() = toDecimalWithSignificantDigitsAtMost(this, 4)

/**
 * Converts milliseconds to seconds before rounding: 2500.0 becomes 2.5 and is shown as "2.5s".
 */
internal fun Double.millisAsSeconds() = "${(this / 1000).shortText()}s"

/** The values of a module itself, and of what it does to the rest of the fit. */
internal object ModuleEffectSources {

    /**
     * Wraps a property computed from a fit and a module; the ModuleInfo supplies both when the row
     * is read.
     */
    private fun <T> row(description: String, property: EffectSourcesRowProperty<Module, T>, format: (T) -> String) =
        ItemValueSource<ModuleInfo, T>(description, { property(it.fit, it.module) }, format)

    /**
     * Reads straight from the module in composition; the lambda may yield null.
     */
    private fun <T> value(description: String, value: @Composable (Module) -> T?, format: (T) -> String) =
        ItemValueSource<ModuleInfo, T>(description, { value(it.module) }, format)

    val DPS = row("DPS", ModuleEffectSourcesTotalDpsProperty) { it.shortText() }
    val VOLLEY_DAMAGE = row("volley damage", ModuleEffectSourcesTotalVolleyDamageProperty) { it.shortText() }
    /**
     * This property yields an object rather than a number, so the formatter unwraps `.value`
     * before rounding.
     */
    val SPOOLUP_CYCLES = row("spool-up cycles", ModuleEffectSourcesSpoolupCyclesProperty) { it.value.shortText() }
    /**
     * The number is suffixed with "s" as is, without the division by 1000 that CYCLE_TIME applies.
     */
    val SPOOLUP_TIME = row("spool-up time", ModuleEffectSourcesSpoolupTimeProperty) { "${it.shortText()}s" }
    val STRUCTURE_HP_REPAIR_RATE = row("structure HP/s", ModuleEffectSourcesStructureHpRepairRate) { it.shortText() }
    val STRUCTURE_EHP_REPAIR_RATE = row("structure EHP/s", ModuleEffectSourcesStructureEhpRepairRate) { it.shortText() }
    val STRUCTURE_HP_PER_CYCLE =
        row("structure HP per cycle", ModuleEffectSourcesStructureHpRepairedPerActivation) { it.shortText() }
    val STRUCTURE_EHP_PER_CYCLE =
        row("structure EHP per cycle", ModuleEffectSourcesStructureEhpRepairedPerActivation) { it.shortText() }
    /**
     * Both superweapon rows hold milliseconds in `.value` and format them with millisAsTime.
     */
    val SUPERWEAPON_DAMAGE_DURATION =
        row("damage duration", ModuleEffectSourcesSuperweaponDamageDurationProperty) { it.value.millisAsTime() }
    val SUPERWEAPON_EFFECT_DELAY =
        row("effect delay", ModuleEffectSourcesSuperweaponEffectDelayProperty) { it.value.millisAsTime() }
    /**
     * Shown with one decimal and a percent sign through signedText.
     */
    val TARGETING_RANGE_BONUS =
        row("targeting range", ModuleEffectSourcesTargetingRangeBonusProperty) { "${it.value.signedText(1)}%" }
    /**
     * The property needs the module's fit, which is taken from the module itself here.
     */
    val TRACKING_SPEED_BONUS = value("turret tracking speed", {
        ModuleEffectSourcesTrackingSpeedBonusProperty(it.fit, it).value
    }) { "${it.signedText(1)}%" }
    val TRACTOR_VELOCITY = value("tractor velocity", { ModuleEffectSourcesTractorVelocityProperty(it.fit, it) }) {
        "${it.value.shortText()} m/s"
    }
    val ARMOR_REPAIR_RATE = value("armor HP/s", { it.armorHpRepairedPerSecond }) { it.shortText() }
    val SHIELD_BOOST_RATE = value("shield HP/s", { it.shieldHpBoostedPerSecond }) { it.shortText() }
    /**
     * A cost of zero or less becomes null rather than a "0" value.
     */
    val ACTIVATION_COST = value("activation cost", {
        ModuleActivationCostProperty(it.fit, it).value.takeIf { cost -> cost > 0 }
    }) { it.asCapacitorEnergy() }
    /**
     * Non-positive durations become null in the same way; 5000 ms is shown as "5s".
     */
    val CYCLE_TIME = value("cycle time", { ModuleDurationProperty(it.fit, it).value.takeIf { ms -> ms > 0 } }) {
        it.millisAsSeconds()
    }

    /**
     * Formatted like the targeting bonus, as a percentage with one decimal.
     */
    val TRIAGE_DRONE_DAMAGE = value("drone damage", { ModuleEffectSourcesTriageDroneDamage(it.fit, it) }) {
        "${it.value.signedText(1)}%"
    }
    /**
     * The four remote-amount sources pass null where the implant sources pass a "No ... fitted"
     * text, and each delegates to its own function.
     */
    val TRIAGE_REMOTE_ARMOR_REPAIR_AMOUNT =
        AffectedPropertySource("remote armor repair amount", null) { f, a ->
            ModuleEffectSourcesTriageRemoteArmorRepairAmount(f, a)
        }
    val TRIAGE_REMOTE_SHIELD_BOOST_AMOUNT =
        AffectedPropertySource("remote shield boost amount", null) { f, a ->
            ModuleEffectSourcesTriageRemoteShieldBoostAmount(f, a)
        }
    val TRIAGE_REMOTE_STRUCTURE_REPAIR_AMOUNT =
        AffectedPropertySource("remote structure repair amount", null) { f, a ->
            ModuleEffectSourcesTriageRemoteStructureRepairAmount(f, a)
        }
    val TRIAGE_REMOTE_ENERGY_TRANSFERRED =
        AffectedPropertySource("remote capacitor transfer amount", null) { f, a ->
            ModuleEffectSourcesTriageRemoteEnergyTransferred(f, a)
        }

    // What an item changes on its own fit, for items that have no value of their own to show
    val EFFECTS_ON_FIT = with(CommonEffectSources) {
        // The `with` block lets CommonEffectSources members be named unqualified. The array is
        // spread into withoutMainSource by both the module and the subsystem columns.
        arrayOf(
            SHIELD_HP, ARMOR_HP, STRUCTURE_HP, SHIELD_RECHARGE_TIME, CPU_OUTPUT, POWER_OUTPUT, CAPACITOR_CAPACITY,
            CAPACITOR_RECHARGE_TIME, MAX_VELOCITY, INERTIA_MODIFIER, SIGNATURE_RADIUS, SCAN_RESOLUTION, TARGETING_RANGE,
            WARP_SPEED, TURRET_DAMAGE, TURRET_OPTIMAL_RANGE, TURRET_FALLOFF, TURRET_TRACKING_SPEED, MISSILE_DAMAGE,
            DRONE_DAMAGE_MULTIPLIER, ARMOR_REPAIR_AMOUNT, SHIELD_BOOST_AMOUNT,
        )
    }
}

/**
 * An attribute name unknown to the data gives false instead of failing, just like a type that
 * lacks the attribute.
 */
private fun Module.hasAttribute(name: String) =
    IxlavikContext.eveData.attributes.byNameOrNull(name)?.let { type.hasAttribute(it) } ?: false

/**
 * Returns null when no branch yields anything, as with a module that changes nothing and has
 * neither a targeting range nor a tracking speed bonus.
 */
@Composable
fun displayedModuleEffect(fit: Fit, module: Module): TextAndTooltip? {
    // Built once, with the module's applied effects keyed by target property, and shared by every
    // branch.
    val info = ModuleInfo(fit, module.appliedEffectsByTargetProperty(), module)
    val eveData = IxlavikContext.eveData
    return with(ModuleEffectSources) {
        // Branches are tried top to bottom and only the first match applies. A module with
        // volleyDamage never reaches the repair branches, even if it also repairs.
        when {
            module.volleyDamage != null ->
                info.withMergedMainSource(DPS, VOLLEY_DAMAGE, SPOOLUP_CYCLES, SPOOLUP_TIME, ACTIVATION_COST, CYCLE_TIME)
            module.armorHpRepairedPerSecond != null ->
                info.withMergedMainSource(ARMOR_REPAIR_RATE, ACTIVATION_COST, CYCLE_TIME)
            module.shieldHpBoostedPerSecond != null ->
                info.withMergedMainSource(SHIELD_BOOST_RATE, ACTIVATION_COST, CYCLE_TIME)
            module.structureHpRepaired != null -> info.withMergedMainSource(
                STRUCTURE_HP_REPAIR_RATE, STRUCTURE_EHP_REPAIR_RATE, STRUCTURE_HP_PER_CYCLE, STRUCTURE_EHP_PER_CYCLE,
                ACTIVATION_COST, CYCLE_TIME
            )
            module.superWeaponDamageDuration != null ->
                info.withMergedMainSource(SUPERWEAPON_DAMAGE_DURATION, SUPERWEAPON_EFFECT_DELAY)
            // Triage modules have no main value of their own, so their remote amounts and drone
            // damage are listed without one.
            eveData.isTriageModule(module.type) -> info.withoutMainSource(
                TRIAGE_REMOTE_ARMOR_REPAIR_AMOUNT, TRIAGE_REMOTE_SHIELD_BOOST_AMOUNT,
                TRIAGE_REMOTE_STRUCTURE_REPAIR_AMOUNT, TRIAGE_REMOTE_ENERGY_TRANSFERRED, TRIAGE_DRONE_DAMAGE
            )
            // Tractor beams show only their velocity, with no activation cost or cycle time.
            eveData.isTractorBeam(module.type) -> info.withMergedMainSource(TRACTOR_VELOCITY)
            else -> info.withoutMainSource(*EFFECTS_ON_FIT)
                ?: if (module.targetingRangeBonus != null)
                    // Reached only when withoutMainSource finds no effect on the fit, so fit
                    // changes take priority over these two fallbacks.
                    info.withMergedMainSource(TARGETING_RANGE_BONUS, ACTIVATION_COST, CYCLE_TIME)
                else if (module.hasAttribute("trackingSpeedBonus"))
                    // Tracking speed bonuses are detected by the presence of the attribute, not by
                    // a module property.
                    info.withMergedMainSource(TRACKING_SPEED_BONUS, ACTIVATION_COST, CYCLE_TIME)
                else null
        }
    }
}
