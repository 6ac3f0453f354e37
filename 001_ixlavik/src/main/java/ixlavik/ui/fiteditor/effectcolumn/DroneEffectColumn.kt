/*
 * Chooses what a drone group's effect cell and tooltip show. DroneEffectSources wraps per-group
 * value functions as ItemValueSource entries, each reading the fit and drone group from a
 * DroneGroupInfo and paired with a formatter. displayedDroneEffect builds that info from the
 * group's applied effects. It then picks a set of sources by the first kind of output the group
 * has.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.asCapacitorEnergy
import eve.data.asCapacitorEnergyPerSecond
import eve.data.fractionAsPercentage
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Fit
import ixlavik.ui.widgets.TextAndTooltip

internal object DroneEffectSources {

    /**
     * A null value yields no text for that source, so it drops out of the cell and the tooltip.
     */
    private fun <T> value(description: String, value: @Composable (Fit, DroneGroup) -> T?, format: (T) -> String) =
        ItemValueSource<DroneGroupInfo, T>(description, { value(it.fit, it.droneGroup) }, format)

    val DPS = value("DPS", { f, g -> DroneDps(f, g) }) { it.shortText() }
    val ARMOR_REPAIR_RATE = value("armor HP/s", { f, g -> DroneArmorHpRepairRate(f, g) }) { it.shortText() }
    val NEUTRALIZED_PER_SECOND =
        value("neutralized", { f, g -> DroneEnergyNeutralizedPerSecond(f, g) }) { it.asCapacitorEnergyPerSecond() }
    val NEUTRALIZED_PER_CYCLE =
        value("neutralized per drone cycle", { f, g -> DroneEnergyNeutralized(f, g)?.value }) { it.asCapacitorEnergy() }
    val NEUTRALIZED_AGAINST_OWN_RESISTANCE = value("per drone cycle against this ship's resistance", { f, g ->
        DroneProjectedEnergyNeutralized(f, g)
    }) { it.asCapacitorEnergy() }
    /**
     * Jam chance is shown only when the group has an ECM strength.
     */
    val JAM_CHANCE = value("jam chance", { f, g -> DroneJamChance(f, g).takeIf { DroneEcmStrength(f, g) != null } }) {
        it.fractionAsPercentage(1)
    }
    val ECM_STRENGTH = value("ECM strength per drone", { f, g -> DroneEcmStrength(f, g)?.value }) { it.shortText() }
    /**
     * Yield per second for the whole group: amountPerCycle × size × 1000 / durationMillis. For
     * example, 10 m3 per cycle × 5 drones × 1000 / 60000 ms ≈ 0.83 m3/s.
     */
    val MINING_YIELD = value("mined per second", { f, g ->
        DroneMiningInfo(f, g)?.let { it.amountPerCycle * g.size * 1000 / it.durationMillis }
    }) { "${it.shortText()} m3" }
    /**
     * Residue is hidden unless its chance is above zero.
     */
    val MINING_RESIDUE = value("residue chance", { f, g ->
        DroneMiningResidue(f, g)?.residueChance?.takeIf { it > 0 }
    }) { it.fractionAsPercentage(0) }
    val OPTIMAL_RANGE_BONUS =
        value("optimal range bonus", { f, g -> DroneOptimalRangeBonus(f, g)?.value }) { "${it.signedText(1)}%" }
    val FALLOFF_BONUS = value("falloff bonus", { f, g -> DroneFalloffBonus(f, g)?.value }) { "${it.signedText(1)}%" }
    /**
     * A cycle time of 0 is hidden instead of being shown as zero seconds.
     */
    val CYCLE_TIME =
        value("cycle time", { f, g -> DroneDuration(f, g).value.takeIf { it > 0 } }) { it.millisAsSeconds() }
    /**
     * The per-drone EHP is multiplied by the group size to give the whole group's EHP.
     */
    val EHP = value("EHP of the group", { f, g -> DroneEhpProperty(f, g) * g.size }) { it.shortText() }
}

@Composable
fun displayedDroneEffect(fit: Fit, droneGroup: DroneGroup): TextAndTooltip? {
    // The group's applied effects, keyed by target property, feed the fit-effect sources of the
    // fallback branch.
    val info = DroneGroupInfo(fit, droneGroup.appliedEffectsByTargetProperty(), droneGroup)
    return with(DroneEffectSources) {
        when {
            // The first matching branch wins, so a group that has both DPS and ECM strength shows
            // DPS. A group with none of these outputs falls back to listing its effects on the
            // fit, with no main value.
            droneGroup.totalDps != null -> info.withMergedMainSource(DPS, CYCLE_TIME, EHP)
            droneGroup.armorHpRepairedPerSecond != null -> info.withMergedMainSource(ARMOR_REPAIR_RATE, CYCLE_TIME, EHP)
            droneGroup.energyNeutralized != null -> info.withMergedMainSource(
                NEUTRALIZED_PER_SECOND, NEUTRALIZED_PER_CYCLE, NEUTRALIZED_AGAINST_OWN_RESISTANCE,
                CYCLE_TIME, EHP
            )
            droneGroup.ecmStrength.isNotEmpty() -> info.withMergedMainSource(JAM_CHANCE, ECM_STRENGTH, CYCLE_TIME, EHP)
            droneGroup.miningInfo != null -> info.withMergedMainSource(MINING_YIELD, MINING_RESIDUE, CYCLE_TIME, EHP)
            droneGroup.optimalRangeBonus != null || droneGroup.falloffBonus != null ->
                info.withoutMainSource(OPTIMAL_RANGE_BONUS, FALLOFF_BONUS)
            else -> info.withoutMainSource(*ModuleEffectSources.EFFECTS_ON_FIT)
        }
    }
}
